/*
 * Reports a failed track-info lookup on the Audio533491 screen with a long toast, leaving
 * trackInfoTask, pendingTrackItem and the track fields untouched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533491TrackInfoErrorRunnable implements Runnable {
    final Audio533491 owner;

    Audio533491TrackInfoErrorRunnable(Audio533491 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast appears.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
