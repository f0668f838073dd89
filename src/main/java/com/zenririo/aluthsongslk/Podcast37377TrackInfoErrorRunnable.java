/*
 * On a failed track lookup for the Podcast37377 screen, closes dialog 3 and shows a long toast
 * saying the track info is unavailable.
 */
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
        // No track fields change.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Podcast37377 podcast;
}
