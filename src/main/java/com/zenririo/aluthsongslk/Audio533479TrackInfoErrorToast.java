/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533479TrackInfoErrorToast implements Runnable {
    final Audio533479 activity;

    Audio533479TrackInfoErrorToast(final Audio533479 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
