/*
 * Runnable that closes dialog 3 and shows a long toast reporting that track info could not be
 * fetched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
	final Audio533186 owner;

	UnableToGetInfoToast(Audio533186 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
