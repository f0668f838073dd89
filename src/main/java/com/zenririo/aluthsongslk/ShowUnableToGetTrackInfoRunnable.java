/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be got.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class ShowUnableToGetTrackInfoRunnable implements Runnable {
    final Audio533466 activity;

    ShowUnableToGetTrackInfoRunnable(Audio533466 activity) {
        this.activity = activity;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);

        Toast.makeText(
            activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
