/*
 * Ends a failed track-info lookup on an Audio533381 screen by removing DIALOG_GETTING_TRACK_INFO
 * and showing a long toast. pendingTask, pendingItem and the trackInfo fields are left as they
 * were.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

// ---
  final class Audio533381TrackInfoErrorRunnable implements Runnable
  {
      final Audio533381 audio;

      @Override
      public final void run()
      {
          audio.removeDialog(Audio533381.DIALOG_GETTING_TRACK_INFO);
          // Dialog 3 is closed first.
          Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }

      Audio533381TrackInfoErrorRunnable(Audio533381 audio)
      {
          this.audio = audio;
      }
  } // Audio533381TrackInfoErrorRunnable class
// ---
