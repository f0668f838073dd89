/*
 * Applies a tag-read result for one AudioItem to Audio533410, closing dialog 3, clearing
 * pendingTask and pendingItem, filling the track-info fields and opening dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533410TrackInfoCallback
    implements TrackInfoCallback {
    final AudioItem item;
    final Audio533410 audio;

    Audio533410TrackInfoCallback(Audio533410 audio533410, AudioItem audioitem)
    {
        audio = audio533410;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null trackinfo gives empty artist, album and year; title and description come from the
        // item either way.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position goes back to 0 before the flag is set and dialog 2 opens.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
