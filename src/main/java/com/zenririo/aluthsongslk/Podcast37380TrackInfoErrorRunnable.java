/*
 * Closes dialog 3 on the activity and shows a long toast; no track-info field and no other dialog
 * is changed.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37380TrackInfoErrorRunnable implements Runnable {
    final Podcast37380 podcast;

    Podcast37380TrackInfoErrorRunnable(Podcast37380 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
