package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533410TrackInfoErrorRunnable implements Runnable {
    final Audio533410 this$0;

    Audio533410TrackInfoErrorRunnable(Audio533410 audio533410)
    {
        this$0= audio533410;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
