/*
 * Failure handler for a track-info lookup: it closes dialog 3 and then shows a long toast on the
 * activity, and no track-info field changes.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

	final class Audio533810TrackInfoErrorRunnable implements Runnable {
		final Audio533810 activity;

		Audio533810TrackInfoErrorRunnable(final Audio533810 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// Dialog 3 is removed first.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
