/*
 * Ends a failed track info lookup on Podcast37384: dialog 3 is removed, then a long toast reports
 * the failure.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37384TrackInfoErrorRunnable implements Runnable {
  final Podcast37384 podcast;
  
  Podcast37384TrackInfoErrorRunnable(Podcast37384 podcast) {
    this.podcast = podcast;
  }
  
  @Override
  public final void run() {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
