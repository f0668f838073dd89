/*
 * Runnable that removes dialog 3 from the given podcast activity and shows a long toast saying
 * track info is unavailable.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

/*package*/ final class Podcast37365ToastTrackInfoError implements Runnable {
    /*package access*/ final Podcast37365 podcast;

    /*package access*/ Podcast37365ToastTrackInfoError(Podcast37365 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
