/*
 * Runnable that, when run, removes dialog 3 from the activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533855TrackInfoErrorRunnable implements Runnable {

     Audio533855TrackInfoErrorRunnable(Audio533855 activity) {
    this.outer = activity;      
  }

@Override
public final void run() {
  outer.removeDialog(3);
  Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Audio533855 outer;
}
