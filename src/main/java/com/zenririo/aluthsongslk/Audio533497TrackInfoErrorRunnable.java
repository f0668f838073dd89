/*
 * Closes dialog 3 on Audio533497 and shows the unable_to_get_track_info string as a long toast,
 * leaving the track-info fields untouched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533497TrackInfoErrorRunnable implements Runnable {
    final Audio533497 audio;

    Audio533497TrackInfoErrorRunnable(Audio533497 parent) {
        this.audio = parent;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
