package com.zenririo.aluthsongslk;

import android.widget.Toast;

final  class Podcast37371TrackInfoErrorRunnable implements Runnable {
	final Podcast37371 podcast;

	Podcast37371TrackInfoErrorRunnable(Podcast37371 activity) {
		super();
		this.podcast = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed so the toast is not hidden behind it.
		podcast.removeDialog(0x3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
