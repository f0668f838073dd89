/*
 * Shows the track info dialog for one AudioItem without any tags. The title and description come
 * from the item, and artist, album, year and the status block are set to empty strings. Dialog 3
 * is removed first, and showingTrackInfo is set before dialog 2 opens.
 */
package com.zenririo.aluthsongslk;

	final class Podcast37386ShowTrackInfoRunnable
	  implements Runnable
	{
	  final Podcast37386 podcast;
	  final AudioItem item;

	  Podcast37386ShowTrackInfoRunnable(Podcast37386 podcast, AudioItem item)
	  {
	    this.podcast = podcast;
	    this.item = item;
	  }

	  @Override
	  public final void run()
	  {
	    podcast.removeDialog(3);
	    podcast.resetTrackInfo();
	    podcast.prepareTrackInfoDialog();
	    podcast.trackInfoTitle = item.title;
	    podcast.trackInfoArtist = "";
	    podcast.trackInfoAlbum = "";
	    podcast.trackInfoYear = "";
	    podcast.trackInfoShoutcast = "";
	    podcast.trackInfoDescription = item.description;
	    podcast.refreshTrackInfoView();
	    podcast.showingTrackInfo = true;
	    podcast.showDialog(2);
	  }
	}
