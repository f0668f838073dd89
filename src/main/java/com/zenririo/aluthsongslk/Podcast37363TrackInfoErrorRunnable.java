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
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

}
