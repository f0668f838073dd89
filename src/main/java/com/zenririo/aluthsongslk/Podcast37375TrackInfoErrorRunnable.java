/*
 * Failure path of the Podcast37375 track lookup: closes dialog 3 and shows a long toast, leaving
 * every track-info field untouched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37375TrackInfoErrorRunnable
	implements Runnable
{

	final Podcast37375 outer;

	Podcast37375TrackInfoErrorRunnable(Podcast37375 podcast)
	{
		outer = podcast;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 2 is not shown on this path.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
