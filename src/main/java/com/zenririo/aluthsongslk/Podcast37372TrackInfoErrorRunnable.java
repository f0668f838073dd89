/*
 * Error path for a Podcast37372 track-info lookup: dialog 3 is removed and a long
 * unable_to_get_track_info toast is shown.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37372TrackInfoErrorRunnable
implements Runnable
{
    final Podcast37372 podcast;

    Podcast37372TrackInfoErrorRunnable(Podcast37372 podcast1)
    {
        podcast = podcast1;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
