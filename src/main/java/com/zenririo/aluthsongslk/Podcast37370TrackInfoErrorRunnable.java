/*
 * Failure handler for Podcast37370 that drops dialog 3, then shows a long toast with the
 * unable_to_get_track_info message. No track-info fields change.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37370TrackInfoErrorRunnable implements Runnable {
	private final Podcast37370 podcast;

    Podcast37370TrackInfoErrorRunnable(Podcast37370 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
