/*
 * Fills the owning activity's track info fields for one audio item from a lookup result and opens
 * dialog 2 to show them.
 */
package com.zenririo.aluthsongslk;

final class Podcast37375TrackInfoCallback implements TrackInfoCallback
{

	final Podcast37375 outer;

	private final AudioItem item;

	Podcast37375TrackInfoCallback(Podcast37375 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// The title always comes from the item, never from the lookup result.
		outer.trackInfoTitle = item.title;
		// A null info gives empty strings, not nulls, for artist, album and year; the shoutcast is
		// always blank.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		// Like the title, the description is taken from the item whatever the lookup returned.
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
