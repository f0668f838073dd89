/*
 * Ends a failed track-info lookup for Podcast37364. It removes dialog 3 and shows a long toast,
 * and it does not open dialog 2.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37364TrackInfoErrorRunnable implements Runnable
{

	final Podcast37364 podcast;

	Podcast37364TrackInfoErrorRunnable(Podcast37364 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
