package com.zenririo.aluthsongslk;

import android.widget.Toast;

	final class Podcast37386TrackInfoErrorRunnable
	  implements Runnable
	{
	  final Podcast37386 podcast;

	  Podcast37386TrackInfoErrorRunnable(Podcast37386 podcast)
	  {
	    this.podcast = podcast;
	  }

	  @Override
	  public final void run()
	  {
	    podcast.removeDialog(3);
	    // A duration of 1 is Toast.LENGTH_LONG.
	    Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	  }
	}
