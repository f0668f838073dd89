/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533891TrackInfoErrorRunnable implements Runnable {
    final Audio533891 activity;

    Audio533891TrackInfoErrorRunnable(Audio533891 parent) {
        this.activity = parent;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
