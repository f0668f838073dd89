package com.zenririo.aluthsongslk;

import android.widget.Toast;

// ---
  final class Audio533381TrackInfoErrorRunnable implements Runnable
  {
      final Audio533381 this$0;

      @Override
      public final void run()
      {
          this$0.removeDialog(3);
          // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
          Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
      }

      Audio533381TrackInfoErrorRunnable(Audio533381 audio)
      {
          this$0 = audio;
      }
  } // Audio533381TrackInfoErrorRunnable class
// ---
