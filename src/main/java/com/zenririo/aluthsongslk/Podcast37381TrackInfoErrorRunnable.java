/*
 * Reports a failed track info lookup for Podcast37381 by removing dialog 3 and showing a long
 * toast, without changing any track field.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37381TrackInfoErrorRunnable implements Runnable
{
    final Podcast37381 podcast;

    Podcast37381TrackInfoErrorRunnable(Podcast37381 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
