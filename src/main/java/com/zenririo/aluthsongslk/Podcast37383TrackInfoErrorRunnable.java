/*
 * Handles a failed track info lookup for Podcast37383 by removing dialog 3 and showing a long
 * toast; track fields and showingTrackInfo stay unchanged.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37383TrackInfoErrorRunnable implements Runnable {
      final Podcast37383 podcast;
      
      Podcast37383TrackInfoErrorRunnable(Podcast37383 podcast) {
                this.podcast = podcast;
     }
      
      @Override
      public final void run() {
                this.podcast.removeDialog(3);
                Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
