/*
 * On a failed track-info lookup, closes Podcast37341's dialog 3 and shows a long toast, leaving
 * the track fields and dialog 2 untouched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37341TrackInfoErrorRunnable implements Runnable
{
    final Podcast37341 podcast;
    
    Podcast37341TrackInfoErrorRunnable(final Podcast37341 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
