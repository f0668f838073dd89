/*
 * Runnable that, when run, removes dialog 3 from its Audio533768 activity and shows a long "unable
 * to get track info" toast.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533768ToastOnFailure implements Runnable {
	Audio533768ToastOnFailure(Audio533768 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast
				.makeText(activity, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}

	final Audio533768 activity;
}
