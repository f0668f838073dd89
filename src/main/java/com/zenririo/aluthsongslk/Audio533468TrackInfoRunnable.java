package com.zenririo.aluthsongslk;

/**
 * Same result as the track-info callback with no TrackInfo: artist, album, year and shoutcast are
 * cleared. Here prepareTrackInfoDialog runs before the fields are filled.
 */
final class Audio533468TrackInfoRunnable implements Runnable
{
	final Audio533468 owner;
	final AudioItem item;
	
	Audio533468TrackInfoRunnable(Audio533468 owner,
										 AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
