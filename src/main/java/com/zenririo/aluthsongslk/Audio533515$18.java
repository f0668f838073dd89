package com.zenririo.aluthsongslk;

/**
 * Shows only the item's own title and description, with every other track info field emptied.
 */
final class Audio533515$18 implements Runnable
{
	@Override
	public final void run()
    {
        activity.removeDialog(3);
        Audio533515.access$4500(activity);
        Audio533515.access$4700(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio533515.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio533515$18(Audio533515 audio533515, AudioItem audioitem)
    {
        activity = audio533515;
        item = audioitem;
    }

    final Audio533515 activity;
    final AudioItem item;
}
