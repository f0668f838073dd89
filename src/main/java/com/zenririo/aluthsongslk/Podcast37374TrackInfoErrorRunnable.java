/*
 * Error path for a Podcast37374 track-info lookup: dialog 3 is removed and a long toast with
 * unable_to_get_track_info is shown, using the activity as the Context.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

 final class Podcast37374TrackInfoErrorRunnable  implements  Runnable {

    final Podcast37374 podcast;

     Podcast37374TrackInfoErrorRunnable (
        Podcast37374  podcast
    ) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
