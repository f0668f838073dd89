/*
 * Dismisses dialog 3 of the owning Audio533795 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533795TrackInfoErrorRunnable implements Runnable {

	final Audio533795 owner;
	
	Audio533795TrackInfoErrorRunnable(final Audio533795 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
