/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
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
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
