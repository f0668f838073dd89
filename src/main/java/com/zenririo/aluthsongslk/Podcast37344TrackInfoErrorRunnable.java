/*
 * Runs after a failed track-info fetch. It removes dialog 3 and shows a long toast, and changes
 * nothing else on the podcast.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37344TrackInfoErrorRunnable implements Runnable {
       final Podcast37344  podcast;

       Podcast37344TrackInfoErrorRunnable(Podcast37344 podcast) {
          this.podcast = podcast;
       }

       @Override
       public final void run() {
          podcast.removeDialog(3);
          Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
       }
    }
