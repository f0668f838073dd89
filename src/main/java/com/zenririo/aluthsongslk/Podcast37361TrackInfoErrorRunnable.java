package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37361TrackInfoErrorRunnable implements Runnable {
	final Podcast37361 podcast;

	Podcast37361TrackInfoErrorRunnable(final Podcast37361 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		// Only the dialog is removed. The track info fields and showingTrackInfo are left
		// unchanged.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
