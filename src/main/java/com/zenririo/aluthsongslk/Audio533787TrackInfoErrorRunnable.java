package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533787TrackInfoErrorRunnable
	implements Runnable
{

	final Audio533787 activity;

	Audio533787TrackInfoErrorRunnable(Audio533787 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed first so it does not stay on screen
		// behind the toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
