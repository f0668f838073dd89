/*
 * Runs when a track info lookup fails for Audio533796. Dialog 3 goes first, then a long toast
 * appears, and the trackInfo fields stay untouched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533796TrackInfoErrorRunnable
implements Runnable {
    final Audio533796 audio;

    Audio533796TrackInfoErrorRunnable(Audio533796 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
