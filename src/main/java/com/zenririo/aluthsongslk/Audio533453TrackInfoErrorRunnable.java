/*
 * Handles a failed track-info lookup on the Audio533453 screen by removing dialog 3 and showing a
 * long toast.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533453TrackInfoErrorRunnable implements Runnable
{
    final Audio533453 audio;

    Audio533453TrackInfoErrorRunnable(Audio533453 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // No trackInfo fields are changed here.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
