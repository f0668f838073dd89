package com.zenririo.aluthsongslk;

import android.content.Context;

/** Application-wide values the screens read once. */
final class AppUtils {

    private AppUtils() { }

    static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The application's label, used when there is nothing better to share. */
    static String getAppName(Context context, int value) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
