/*
 * Reports a failed track info lookup on an Audio533825 by removing dialog 3 and showing a long
 * toast. The track info fields and showingTrackInfo stay as they were.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533825TrackInfoErrorRunnable implements Runnable {
	
	final Audio533825 owner;
	
	Audio533825TrackInfoErrorRunnable(Audio533825 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses loading dialog
		owner.removeDialog(3);
		
		// Shows error message
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
