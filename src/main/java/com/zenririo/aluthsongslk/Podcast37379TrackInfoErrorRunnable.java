/*
 * Closes dialog 3 on the given activity and shows a long toast with the unable_to_get_track_info
 * text, leaving the track-info fields and dialog 2 untouched.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

        final class Podcast37379TrackInfoErrorRunnable implements Runnable {
            private final Podcast37379 podcast;

            Podcast37379TrackInfoErrorRunnable(Podcast37379 podcast) {
                this.podcast = podcast;
            }

            @Override
            public final void run() {
                // Dialog 3 is closed before the toast appears.
                podcast.removeDialog(3);
                Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
