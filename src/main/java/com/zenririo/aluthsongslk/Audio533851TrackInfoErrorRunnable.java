/*
 * On an Audio533851, removes dialog 3 and shows the unable_to_get_track_info string as a long
 * toast. None of the track info fields or flags are touched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533851TrackInfoErrorRunnable implements Runnable {
    final Audio533851 audio;

    Audio533851TrackInfoErrorRunnable(Audio533851 audio) {
        this.audio = audio;
    }

            @Override
            public final void run() {
                audio.removeDialog(3);
                Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
