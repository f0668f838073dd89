package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533453TrackInfoErrorRunnable implements Runnable
{
    final Audio533453 this$0;

    Audio533453TrackInfoErrorRunnable(Audio533453 audio)
    {
        this.this$0 = audio;
    }

    @Override
    public final void run()
    {
        // A duration of 1 is Toast.LENGTH_LONG. No trackInfo fields are changed here.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
