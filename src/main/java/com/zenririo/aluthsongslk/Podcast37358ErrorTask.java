/*
 * A Runnable that removes dialog 3 from its Podcast37358 owner and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37358ErrorTask implements Runnable {

    final Podcast37358 owner;

    Podcast37358ErrorTask(Podcast37358 podcast) {
        this.owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
