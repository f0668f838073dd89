/*
 * Closes dialog 3 on Audio533417 and shows the unable_to_get_track_info string as a long toast,
 * with no fields changed.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533417TrackInfoErrorRunnable implements Runnable {
    final Audio533417 outer;
    Audio533417TrackInfoErrorRunnable(Audio533417 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
