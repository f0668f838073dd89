/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast. The podcast's
 * trackInfo fields stay as they were.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37342TrackInfoErrorRunnable implements Runnable {
    final Podcast37342 podcast;


	Podcast37342TrackInfoErrorRunnable(Podcast37342 parent) {
		podcast = parent;
	}


	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
