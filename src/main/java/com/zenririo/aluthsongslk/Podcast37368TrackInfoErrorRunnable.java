/*
 * Failure path for a track-info lookup. It removes dialog 3 from the podcast, then shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37368TrackInfoErrorRunnable implements Runnable
{
  final Podcast37368 podcast;
  
  Podcast37368TrackInfoErrorRunnable(Podcast37368 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog( 3 );
    // Dialog 3 is closed.
    Toast.makeText( this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
