package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37380TrackInfoErrorRunnable implements Runnable {
    final Podcast37380 this$0;

    Podcast37380TrackInfoErrorRunnable(Podcast37380 podcast) {
        this$0 = podcast;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
