/*
 * Linear layout that paints a drawable over the four strips that the system window insets cover.
 * It reads the same styleable attributes as ScrimInsetsFrameLayout. Each fitSystemWindows call
 * stores a copy of the insets and requests a redraw, and each draw paints the drawable around the
 * children using those insets. Drawing starts disabled and is enabled only when both a drawable
 * and insets are available.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A linear layout that draws a scrim drawable over the system window insets. */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Taken from insetForeground; if it is null, the view never paints a scrim.
     */
    private Drawable statusBarBackground;
    /**
     * Holds the latest insets; it stays null until fitSystemWindows runs, which keeps draw from
     * painting early.
     */
    private Rect lastInsets;
    /**
     * A single Rect that is reset for each strip to avoid allocating during draw.
     */
    private Rect scrimBounds = new Rect();
    public interface OnInsetsCallback {
    }
    private OnInsetsCallback insetsCallback;
    public ScrimInsetsLinearLayout( Context context, AttributeSet attrs ) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.ScrimInsetsFrameLayout,
                                                             defStyle, 0);
        if( a == null )
            return;
        statusBarBackground = a.getDrawable( R.styleable.ScrimInsetsFrameLayout_insetForeground );
        a.recycle();
        // Drawing is disabled until insets arrive; fitSystemWindows enables it only if a drawable
        // is present.
        setWillNotDraw( true );
    }
    @Override
    protected boolean fitSystemWindows( Rect insets ) {
        lastInsets = new Rect(insets);
        setWillNotDraw( statusBarBackground == null );
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation( this );
        // true marks the insets as consumed, so child views do not get them.
        return true;
    }
    @Override
    public void draw( Canvas canvas ) {
        super.draw( canvas );
        int width = getWidth();
        int height = getHeight();
        if( lastInsets != null && statusBarBackground != null ) {
            int saved = canvas.save();
            // The scroll offset is applied so the strips stay on the window edges while content
            // scrolls. For a 720x1280 view with insets top 48, bottom 96 and sides 0, the strips
            // are 0,0 to 720,48 on top and 0,1184 to 720,1280 at the bottom, while the sides have
            // no width.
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
            // Restores the canvas to its state before the translate.
            canvas.restoreToCount( saved );
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The drawable reports invalidations to this view only while the view is attached;
        // detaching clears the link.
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
