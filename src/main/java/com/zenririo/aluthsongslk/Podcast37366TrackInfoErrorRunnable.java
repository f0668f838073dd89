/*
 * Handles a failed track-info lookup for Podcast37366. It dismisses dialog 3 and shows a long
 * unable_to_get_track_info toast, and it does not open dialog 2.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37366TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast37366 activity;

  Podcast37366TrackInfoErrorRunnable(Podcast37366 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is dismissed before reporting failure.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
