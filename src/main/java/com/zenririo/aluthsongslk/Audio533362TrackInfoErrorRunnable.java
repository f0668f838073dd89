/*
 * Closes dialog 3 on Audio533362 and shows the unable_to_get_track_info string in a long toast,
 * changing no track-info field.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533362TrackInfoErrorRunnable implements Runnable {
    @Override
	public final void run() {
	audio.removeDialog(3);
	Toast.makeText(audio, R.string.unable_to_get_track_info,
		       Toast.LENGTH_LONG).show();
    }

    Audio533362TrackInfoErrorRunnable(Audio533362 audio)
    {
        this.audio = audio;
    }

    final Audio533362 audio;
}
