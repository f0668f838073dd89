/*
 * Handles a failed track-info lookup on a Podcast37369 by removing dialog 3 and showing a long
 * toast with the unable_to_get_track_info string.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37369TrackInfoErrorRunnable implements Runnable {
    final Podcast37369 activity;

    Podcast37369TrackInfoErrorRunnable(Podcast37369 podcast) {
        this.activity = podcast;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
