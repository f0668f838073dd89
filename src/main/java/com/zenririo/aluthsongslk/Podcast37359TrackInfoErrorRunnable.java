/*
 * Handles a failed Podcast37359 track-info lookup by removing dialog 3 and showing a long toast.
 * The trackInfo fields and showingTrackInfo stay unchanged.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37359TrackInfoErrorRunnable implements Runnable {
    final Podcast37359 podcast;

    Podcast37359TrackInfoErrorRunnable(Podcast37359 podcastActivity) {
        podcast = podcastActivity;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(
                podcast,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
