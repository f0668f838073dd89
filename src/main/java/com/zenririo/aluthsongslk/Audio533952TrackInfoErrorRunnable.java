/*
 * When run, closes dialog 3 of an Audio533952 screen and shows a long toast saying the track info
 * could not be fetched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533952TrackInfoErrorRunnable implements Runnable
{

	Audio533952TrackInfoErrorRunnable(Audio533952 audio533952)
	{
		super();
		this.audio = audio533952;
	}

	
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio533952 audio;
}
