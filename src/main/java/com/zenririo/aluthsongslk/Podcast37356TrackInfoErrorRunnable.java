package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37356TrackInfoErrorRunnable implements Runnable {
    final Podcast37356 podcast;

    Podcast37356TrackInfoErrorRunnable(Podcast37356 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
