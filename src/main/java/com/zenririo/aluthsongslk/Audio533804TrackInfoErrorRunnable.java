/*
 * Removes dialog 3 from an Audio533804 and shows a long toast with the unable_to_get_track_info
 * string; no track info field changes.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533804TrackInfoErrorRunnable implements Runnable {
	Audio533804TrackInfoErrorRunnable(Audio533804 outer) {
		this.outer = outer;
	}

	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}

	final Audio533804 outer;
}
