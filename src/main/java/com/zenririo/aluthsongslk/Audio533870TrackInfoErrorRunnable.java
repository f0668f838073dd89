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
    // Dialog 3 is dismissed first. The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
