/*
 * Handles a failed track-info lookup on the Audio533493 screen. It removes dialog 3 and shows a
 * long toast.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533493TrackInfoErrorRunnable implements Runnable {
private final Audio533493 outer;

Audio533493TrackInfoErrorRunnable(Audio533493 outer) {
    this.outer = outer;
}


	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
