/*
 * Reports a failed track-info lookup for Podcast37348 by removing dialog 3 and showing a long
 * toast with unable_to_get_track_info.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37348TrackInfoErrorRunnable implements Runnable {

    Podcast37348TrackInfoErrorRunnable(Podcast37348 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast37348 podcast;
}
