/*
 * Reports a failed track-info lookup on the Audio533471 screen with a long toast. It leaves
 * metadataTask, pendingItem and every track field unchanged.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533471TrackInfoErrorRunnable implements Runnable {
    final Audio533471 activity;

    Audio533471TrackInfoErrorRunnable(Audio533471 audio533471) {
        this.activity = audio533471;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
