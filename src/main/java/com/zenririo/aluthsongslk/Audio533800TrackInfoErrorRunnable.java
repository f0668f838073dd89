package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533800TrackInfoErrorRunnable implements Runnable {
  final Audio533800 activity;

  Audio533800TrackInfoErrorRunnable(Audio533800 activity) {
    this.activity = activity;
  }

    // alert the user that no track info is available
    @Override
    public final void run() {
      // Dialog 3 is removed, and the track info fields are left unchanged.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
