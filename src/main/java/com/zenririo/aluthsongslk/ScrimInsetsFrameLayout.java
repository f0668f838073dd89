/*
 * Frame layout that paints one drawable, read from the insetForeground attribute, over the strips
 * covered by the system window insets. fitSystemWindows records the latest insets and asks for a
 * redraw. draw first renders the children and then paints the drawable into the top, bottom, left
 * and right strips. Drawing stays off until a drawable exists and insets have arrived, and the
 * drawable is bound to the view only while the view is attached.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Null when the attribute is absent, which turns off all scrim painting.
     */
    private Drawable statusBarBackground;
    /**
     * Copy of the insets from the last fitSystemWindows call; it is null before the first call, so
     * draw paints nothing until then.
     */
    private Rect lastInsets;
    /**
     * Reused for every strip, so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    public interface OnInsetsCallback {
    }
    private OnInsetsCallback insetsCallback;
    public ScrimInsetsFrameLayout( Context context, AttributeSet attrs ) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }
    public ScrimInsetsFrameLayout( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }
    private void initAttributes( Context context, AttributeSet attrs, int defStyle ) {
        final TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.ScrimInsetsFrameLayout,
                                                             defStyle, 0);
        if( a == null )
            return;
        statusBarBackground = a.getDrawable( R.styleable.ScrimInsetsFrameLayout_insetForeground );
        a.recycle();
        // The view draws nothing of its own until fitSystemWindows supplies insets; that call
        // turns drawing back on if a drawable was found.
        setWillNotDraw( true );
    }
    @Override
    protected boolean fitSystemWindows( Rect insets ) {
        lastInsets = new Rect(insets);
        setWillNotDraw( statusBarBackground == null );
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation( this );
        // Returning true consumes the insets, so child views do not receive them.
        return true;
    }
    @Override
    public void draw( Canvas canvas ) {
        super.draw( canvas );
        int width = getWidth();
        int height = getHeight();
        if( lastInsets != null && statusBarBackground != null ) {
            int saved = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges instead of
            // letting them move with scrolled content. Example: a 1080x1920 view with insets top
            // 63, bottom 126, left 0 and right 0 gets a top strip of 0,0 to 1080,63 and a bottom
            // strip of 0,1794 to 1080,1920. Both side strips are zero wide.
            canvas.translate( getScrollX(), getScrollY() );
            scrimBounds.set( 0, 0, width, lastInsets.top );
            statusBarBackground.setBounds( scrimBounds );
            statusBarBackground.draw( canvas );
            scrimBounds.set( 0, height - lastInsets.bottom, width, height );
            statusBarBackground.setBounds( scrimBounds );
            statusBarBackground.draw( canvas );
            scrimBounds.set( 0, lastInsets.top, lastInsets.left, height - lastInsets.bottom );
            statusBarBackground.setBounds( scrimBounds );
            statusBarBackground.draw( canvas );
            scrimBounds.set( width - lastInsets.right, lastInsets.top, width,
                             height - lastInsets.bottom );
            statusBarBackground.setBounds( scrimBounds );
            statusBarBackground.draw( canvas );
            // Undoes the translate so later drawing on this canvas is not shifted.
            canvas.restoreToCount( saved );
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable's invalidation requests reach this view; it is cleared on
        // detach so the drawable no longer references the view.
        if( statusBarBackground != null )
            statusBarBackground.setCallback( this );
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if( statusBarBackground != null )
            statusBarBackground.setCallback( null );
    }
    public void setOnInsetsCallback( OnInsetsCallback onInsetsCallback ) {
        this.insetsCallback = onInsetsCallback;
    }
}
