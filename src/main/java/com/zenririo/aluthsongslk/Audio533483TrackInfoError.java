package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533483TrackInfoError implements Runnable {
    final Audio533483 audio;

    Audio533483TrackInfoError(Audio533483 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The 1 passed here is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
