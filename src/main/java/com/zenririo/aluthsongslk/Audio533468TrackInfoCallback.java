package com.zenririo.aluthsongslk;

/**
 * Fills the owner's track fields from the item and, when present, from trackInfo. Without
 * trackInfo, artist, album and year become empty. The shoutcast field is always cleared.
 */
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
		owner.removeDialog(3);
		Audio533468.access$4500(owner);
		owner.trackTitle = item.title;
		if (null != trackInfo)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio533468.access$4300(owner);
		// Set before access$4700 and showDialog(2) run.
		owner.showingTrackInfo = true;
		Audio533468.access$4700(owner);
		owner.showDialog(2);
	}
}
