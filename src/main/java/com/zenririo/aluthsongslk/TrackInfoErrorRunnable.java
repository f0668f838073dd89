/*
 * Closes the progress dialog and shows a long toast telling the user that the track info could not
 * be fetched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio533188 owner;

    TrackInfoErrorRunnable(Audio533188 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
