/*
 * Handles a failed track info lookup for Audio533535. No trackInfo field or showingTrackInfo is
 * touched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533535TrackInfoErrorRunnable implements Runnable {
  final Audio533535 audio;

  Audio533535TrackInfoErrorRunnable(Audio533535 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3, then shows a long toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
