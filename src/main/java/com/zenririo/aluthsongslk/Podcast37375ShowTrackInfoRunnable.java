package com.zenririo.aluthsongslk;

final class Podcast37375ShowTrackInfoRunnable implements Runnable
{

	final Podcast37375 outer;

	private final AudioItem item;

	Podcast37375ShowTrackInfoRunnable(Podcast37375 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Path with no track info: dialog 2 shows only the item's title and description, with the
		// other fields blanked.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
