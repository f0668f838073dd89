/*
 * Runs when a track-info lookup fails: it removes dialog 3 and shows a long toast with the failure
 * message on the activity.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533801TrackInfoErrorRunnable implements Runnable {
    final Audio533801 audio;

    Audio533801TrackInfoErrorRunnable(Audio533801 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
