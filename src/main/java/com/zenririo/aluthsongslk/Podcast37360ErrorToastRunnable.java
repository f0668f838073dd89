/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Podcast37360ErrorToastRunnable implements Runnable {
    final Podcast37360 podcast;

    Podcast37360ErrorToastRunnable(Podcast37360 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
