/*
 * Failure handler that removes dialog 3 from the owner and shows a long toast saying track info is
 * unavailable.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37367TrackInfoErrorTask implements Runnable {

	final Podcast37367 owner;

	Podcast37367TrackInfoErrorTask(final Podcast37367 player) {
		owner = player;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
