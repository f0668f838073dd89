package com.zenririo.aluthsongslk;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads the colours of the screens' controls from the theme. */
final class ThemeUtils {

    private ThemeUtils() { }

    /** The style resource an attribute of the theme points at, 0 if unset. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context. */
    static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, else the primary one. */
    static int getSecondaryColor(Context themed, int primaryColor) {
        int color = getAttrColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : primaryColor;
    }

    /** The colour of an attribute of the context's theme, 0 if unset. */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.resourceId != 0)
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        return value.data;
    }
}
