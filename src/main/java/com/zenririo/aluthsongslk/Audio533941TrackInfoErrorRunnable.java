package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533941TrackInfoErrorRunnable implements Runnable {

    final Audio533941 this$0;

    Audio533941TrackInfoErrorRunnable(Audio533941 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
