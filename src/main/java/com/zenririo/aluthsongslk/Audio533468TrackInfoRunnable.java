package com.zenririo.aluthsongslk;

/**
 * Same result as the track-info callback with no TrackInfo: artist, album, year and shoutcast are
 * cleared. Here access$4700 runs before the fields are filled.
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
		Audio533468.access$4500(owner);
		Audio533468.access$4700(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio533468.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
