package com.zenririo.aluthsongslk;

final class Podcast37375$16 implements TrackInfoCallback
{

	final Podcast37375 outer;

	private final AudioItem item;

	Podcast37375$16(Podcast37375 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is closed first; dialog 2 opens only after every info field is filled in.
		outer.removeDialog(3);
		outer.setProgressBarIndeterminateVisibility(false);
		outer.infoTitle = item.title;
		// A null info gives empty strings, not nulls, for artist, album and genre; the comment is
		// always blank.
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.populateTrackInfo();
		outer.trackInfoLoaded = true;
		outer.refreshTrackInfoState();
		outer.showDialog(2);
	}
}
