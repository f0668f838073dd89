package com.zenririo.aluthsongslk;

/**
 * Same result as TrackInfoReceiver given null info, without any track info lookup.
 */
final class TrackInfoFallback implements Runnable
{

    final Audio533437 activity;
    final AudioItem item;

    TrackInfoFallback(Audio533437 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoDialog();
        // Here prepareTrackInfo runs before the fields are assigned, whereas TrackInfoReceiver
        // calls it after.
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = item.title;
    	this.activity.trackInfoArtist = "";
    	this.activity.trackInfoAlbum = "";
    	this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.canWriteSettings = true;
        this.activity.showDialog(2);
    }
}
