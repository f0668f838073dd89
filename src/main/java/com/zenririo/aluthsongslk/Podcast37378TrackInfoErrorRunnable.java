/*
 * Handles a failed track info lookup for Podcast37378: dialog 3 is removed and a long toast
 * reports the failure.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37378TrackInfoErrorRunnable implements Runnable {
	final Podcast37378 podcast;

	Podcast37378TrackInfoErrorRunnable(Podcast37378 p) {
		podcast = p;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
