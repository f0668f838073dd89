/*
 * Shows dialog 2 on an Audio533410 screen for one AudioItem when there is no lookup result. It
 * clears pendingTask and pendingItem, blanks artist, album, year and shoutcast, and resets
 * trackInfoScrollY to 0 before the dialog is shown.
 */
package com.zenririo.aluthsongslk;

final class Audio533410ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio533410 audio;

    Audio533410ShowTrackInfoRunnable(Audio533410 audio533410, AudioItem audioitem)
    {
        audio = audio533410;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as a successful lookup, but only the title and description are
        // filled.
        audio.removeDialog(3);
        // Both pending references are dropped here as in Audio533410TrackInfoCallback, so neither
        // path leaves a finished request recorded.
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) runs.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
