/*
 * Runs when a track info lookup fails for Audio533515. Every trackInfo field and showingTrackInfo
 * keep their values.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast.
 */
final class Audio533515TrackInfoErrorRunnable implements Runnable
{
	@Override
	public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio533515TrackInfoErrorRunnable(Audio533515 audio533515)
    {
        activity = audio533515;
    }

    final Audio533515 activity;
}
