/*
 * Removes dialog 3 from an Audio533890 and shows the unable_to_get_track_info string in a long
 * toast, leaving the track info fields unchanged.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533890TrackInfoErrorRunnable
	implements
	Runnable {

	final Audio533890 outer;
		
	Audio533890TrackInfoErrorRunnable(Audio533890 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
