/*
 * Fills the owner's track-info fields, then shows dialog 2. Title and description come from the
 * item; artist, album and year come from the TrackInfo, or are empty strings when it is null. The
 * shoutcast field is always cleared.
 */
package com.zenririo.aluthsongslk;

final class Audio533468TrackInfoCallback implements TrackInfoCallback
{
	final Audio533468 owner;
	final AudioItem item;
	
	Audio533468TrackInfoCallback(Audio533468 owner,
										 AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed first, before the fields are reset and filled.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (null != trackInfo)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		// Set before prepareTrackInfoDialog and showDialog(2) run.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
