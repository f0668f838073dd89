/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533848TrackInfoErrorRunnable implements Runnable {
    final Audio533848 owner;

    Audio533848TrackInfoErrorRunnable(Audio533848 audio533848) {
        super();
        this.owner = audio533848;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
