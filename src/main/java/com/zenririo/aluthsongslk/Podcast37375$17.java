package com.zenririo.aluthsongslk;

final class Podcast37375$17 implements Runnable
{

	final Podcast37375 outer;

	private final AudioItem item;

	Podcast37375$17(Podcast37375 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Path with no track info: dialog 2 shows only the item's title and location, with the
		// other fields blanked.
		outer.removeDialog(3);
		outer.setProgressBarIndeterminateVisibility(false);
		outer.refreshTrackInfoState();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.populateTrackInfo();
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
