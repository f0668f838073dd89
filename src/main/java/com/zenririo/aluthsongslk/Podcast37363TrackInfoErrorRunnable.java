/*
 * Reports a failed track-info lookup for Podcast37363: dialog 3 is removed and a long toast with
 * the unable_to_get_track_info string is shown.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37363TrackInfoErrorRunnable implements Runnable {

    final Podcast37363 owner;

    Podcast37363TrackInfoErrorRunnable(Podcast37363 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
