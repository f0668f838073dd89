package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37377TrackInfoErrorRunnable
    implements Runnable
{

    Podcast37377TrackInfoErrorRunnable(Podcast37377 podcast37377)
    {
    	 podcast = podcast37377;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // The duration value 1 equals Toast.LENGTH_LONG; no track fields change.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    private final Podcast37377 podcast;
}
