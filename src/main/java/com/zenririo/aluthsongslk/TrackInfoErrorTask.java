/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying that track info
 * could not be fetched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio533437 activity;

    TrackInfoErrorTask(Audio533437 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
