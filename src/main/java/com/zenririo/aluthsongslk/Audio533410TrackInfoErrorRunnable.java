/*
 * Ends a failed track-info lookup on an Audio533410 screen. It removes dialog 3 and shows a long
 * toast, and it leaves the fields and pending references unchanged.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533410TrackInfoErrorRunnable implements Runnable {
    final Audio533410 audio;

    Audio533410TrackInfoErrorRunnable(Audio533410 audio533410)
    {
        audio= audio533410;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
