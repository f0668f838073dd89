/*
 * Ends a failed track info lookup by closing dialog 3 and showing a long toast; no info dialog
 * opens.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533941TrackInfoErrorRunnable implements Runnable {

    final Audio533941 audio;

    Audio533941TrackInfoErrorRunnable(Audio533941 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
