package com.zenririo.aluthsongslk;

/**
 * Fills the activity's track info fields for one item. Null track info leaves artist, album and
 * year as empty strings.
 */
final class Audio533515$17 implements TrackInfoCallback
{
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio533515.access$4500(activity);
        activity.trackInfoTitle = item.title;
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
        // Always cleared, whatever the lookup returned.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio533515.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio533515.access$4700(activity);
        activity.showDialog(2);
    }

    Audio533515$17(Audio533515 audio533515, AudioItem audioitem)
    {
        activity = audio533515;
        item = audioitem;
    }

    final Audio533515 activity;
    final AudioItem item;
}
