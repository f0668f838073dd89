/*
 * Runs when the track info lookup fails for Podcast37382: dialog 3 is removed and a long toast
 * shows the failure message.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37382TrackInfoErrorRunnable implements Runnable
{
    Podcast37382TrackInfoErrorRunnable(Podcast37382 podcast)
    {
        this.podcast = podcast;
    }

    final Podcast37382 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
