/*
 * A runnable bound to one Audio533515 and one AudioItem. Its run rebuilds the activity's track
 * info from that item alone and opens dialog 2, after first dismissing dialog 3.
 */
package com.zenririo.aluthsongslk;

/**
 * Shows only the item's own title and description, with every other track info field emptied.
 */
final class Audio533515ShowTrackInfoRunnable implements Runnable
{
	@Override
	public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // prepareTrackInfoDialog runs here before any field is set. Audio533515TrackInfoCallback
        // calls it later, after refreshTrackInfoView.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio533515ShowTrackInfoRunnable(Audio533515 audio533515, AudioItem audioitem)
    {
        activity = audio533515;
        item = audioitem;
    }

    final Audio533515 activity;
    final AudioItem item;
}
