/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37350TrackInfoErrorRunnable implements Runnable {
	final Podcast37350 podcast;

	Podcast37350TrackInfoErrorRunnable(final Podcast37350 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		// The podcast serves as the toast's context.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

} // Runnable Podcast37350TrackInfoErrorRunnable
