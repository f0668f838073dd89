package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37357TrackInfoErrorRunnable implements Runnable {
	final /* synthetic */ Podcast37357 podcast;

	Podcast37357TrackInfoErrorRunnable(Podcast37357 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
