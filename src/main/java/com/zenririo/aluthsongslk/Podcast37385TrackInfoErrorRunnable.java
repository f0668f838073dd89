/*
 * Ends a failed track info lookup on the podcast screen: dialog 3 is removed, then the
 * unable_to_get_track_info message appears as a long toast.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37385TrackInfoErrorRunnable implements Runnable {
		final Podcast37385 podcast;
		
		Podcast37385TrackInfoErrorRunnable(Podcast37385 podcast) {
			this.podcast=podcast;
		}

		@Override
		public final void run() {
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();					
		}
	}
