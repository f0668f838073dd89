/*
 * Copies a tag-read result for one AudioItem onto Audio533515: dialog 3 closes, the fields are
 * reset and refilled, the view is refreshed, and dialog 2 is prepared and opened.
 */
package com.zenririo.aluthsongslk;

final class Audio533515TrackInfoCallback implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year; title and description come from the
        // item either way.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is emptied in both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio533515TrackInfoCallback(Audio533515 audio533515, AudioItem audioitem)
    {
        activity = audio533515;
        item = audioitem;
    }

    final Audio533515 activity;
    final AudioItem item;
}
