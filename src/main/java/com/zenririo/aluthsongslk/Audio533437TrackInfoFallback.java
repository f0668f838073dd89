/*
 * Shows dialog 2 for one AudioItem on an Audio533437 screen using only the item's title and
 * description. It removes dialog 3, clears trackInfoTask and pendingItem, blanks artist, album,
 * year and shoutcast, and zeroes trackInfoScrollY. It sets trackInfoShowing before calling
 * showDialog(2).
 */
package com.zenririo.aluthsongslk;

/**
 * Same result as TrackInfoReceiver given null info, without any track info lookup.
 */
final class Audio533437TrackInfoFallback implements Runnable
{

    final Audio533437 activity;
    final AudioItem item;

    Audio533437TrackInfoFallback(Audio533437 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null; this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;
    	this.activity.trackInfoArtist = "";
    	this.activity.trackInfoAlbum = "";
    	this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
