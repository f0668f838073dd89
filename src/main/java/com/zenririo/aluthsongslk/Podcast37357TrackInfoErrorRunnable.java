/*
 * Failure path for track info: it removes dialog 3 and shows a long unable_to_get_track_info
 * toast, changing no track-info field.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37357TrackInfoErrorRunnable implements Runnable {
	final Podcast37357 podcast;

	Podcast37357TrackInfoErrorRunnable(Podcast37357 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
