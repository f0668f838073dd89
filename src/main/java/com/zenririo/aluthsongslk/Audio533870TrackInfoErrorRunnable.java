/*
 * Failure handler for a track-info lookup: it removes dialog 3 and shows a long toast, leaving the
 * track-info fields untouched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533870TrackInfoErrorRunnable
  implements Runnable
{
  final Audio533870 audio;
  
  Audio533870TrackInfoErrorRunnable(Audio533870 activity)
  {
    this.audio = activity;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
