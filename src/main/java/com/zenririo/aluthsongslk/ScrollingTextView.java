/*
 * TextView that always reports itself focused and ignores focus losses, so behaviour that TextView
 * ties to focus stays on while other views hold focus.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
    }

    public ScrollingTextView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public ScrollingTextView( Context context ) {
        super( context );
    }

    @Override
    protected void onFocusChanged( boolean focused, int direction, Rect previouslyFocusedRect ) {
        // Losing focus is never passed to TextView, so its focus-dependent state is never torn
        // down.
        if( focused )
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged( boolean focused ) {
        // Window focus losses are dropped in the same way; only gains reach TextView.
        if( focused )
            super.onWindowFocusChanged( focused );
    }

    @Override
    public boolean isFocused() {
        return true;
    }

}
