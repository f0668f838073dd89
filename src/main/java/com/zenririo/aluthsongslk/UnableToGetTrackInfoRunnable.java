/*
 * Runnable that removes the dialog with id 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio533924 owner;

    UnableToGetTrackInfoRunnable(Audio533924 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
