/*
 * Runs when track info cannot be obtained. It removes dialog 3 and shows a long toast, and it does
 * not open the track info dialog.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37362TrackInfoErrorRunnable implements Runnable {
    final Podcast37362 podcast;

    Podcast37362TrackInfoErrorRunnable(Podcast37362 podcast37362) {
        this.podcast = podcast37362;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // The toast is shown after dialog 3 is removed.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
