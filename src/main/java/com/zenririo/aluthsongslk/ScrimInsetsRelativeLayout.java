/*
 * Relative layout that paints a drawable across the strips that the system window insets cover,
 * using the same styleable attributes as ScrimInsetsFrameLayout. fitSystemWindows copies the
 * incoming insets and schedules a redraw. draw lets the children render first and then fills the
 * top, bottom, left and right strips with the drawable. Drawing is off until a drawable and insets
 * both exist, and the drawable is bound to the view only while the view is attached.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A relative layout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Null when insetForeground is not set, in which case nothing is painted.
     */
    private Drawable statusBarBackground;
    /**
     * Null before the first fitSystemWindows call; draw checks it so nothing is painted without
     * insets.
     */
    private Rect lastInsets;
    /**
     * Shared by all four strips so no Rect is created during drawing.
     */
    private Rect scrimBounds = new Rect();
    public interface OnInsetsCallback {
    }
    private OnInsetsCallback insetsCallback;
    public ScrimInsetsRelativeLayout( Context context, AttributeSet attrs ) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }
    public ScrimInsetsRelativeLayout( Context context, AttributeSet attrs, int defStyle ) {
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
        // The view stays non-drawing until insets are known; fitSystemWindows then enables drawing
        // if there is a drawable.
        setWillNotDraw( true );
    }
    @Override
    protected boolean fitSystemWindows( Rect insets ) {
        lastInsets = new Rect(insets);
        setWillNotDraw( statusBarBackground == null );
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation( this );
        // Returning true consumes the insets instead of passing them on to children.
        return true;
    }
    @Override
    public void draw( Canvas canvas ) {
        super.draw( canvas );
        int width = getWidth();
        int height = getHeight();
        if( lastInsets != null && statusBarBackground != null ) {
            int saved = canvas.save();
            // Translating by the scroll position pins the strips to the visible edges. With a
            // 1440x2560 view and insets top 84, bottom 168, left 0 and right 0, the top strip is
            // 0,0 to 1440,84 and the bottom strip is 0,2392 to 1440,2560; the side strips are
            // empty.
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
            // Removes the translation so it does not affect anything drawn after this.
            canvas.restoreToCount( saved );
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding the callback lets the drawable request redraws of this view; it is unbound on
        // detach so the detached view is not referenced.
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
