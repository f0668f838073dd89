/*
 * Fills the podcast screen's track info fields for one AudioItem from a tag lookup, then shows
 * dialog 2 after removing dialog 3. The title and description come from the item. Artist, album
 * and year come from the tags, or become empty strings when info is null, and the status block is
 * always empty here.
 */
package com.zenririo.aluthsongslk;

	final class Podcast37386TrackInfoCallback
	  implements TrackInfoCallback
	{
	  final Podcast37386 podcast;
	  final AudioItem item;

	  Podcast37386TrackInfoCallback(Podcast37386 podcast, AudioItem item)
	  {
	    this.podcast = podcast;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo info)
	  {
	    podcast.removeDialog(3);
	    podcast.resetTrackInfo();
	    podcast.trackInfoTitle = item.title;
	    if (info != null)
	    {
	      podcast.trackInfoArtist = info.artist;
	      podcast.trackInfoAlbum = info.album;
	      podcast.trackInfoYear = info.year;
	    }
	    else
	    {
	      podcast.trackInfoArtist = "";
	      podcast.trackInfoAlbum = "";
	      podcast.trackInfoYear = "";
	    }
	    podcast.trackInfoShoutcast = "";
	    podcast.trackInfoDescription = item.description;
	    podcast.refreshTrackInfoView();
	    podcast.showingTrackInfo = true;
	    podcast.prepareTrackInfoDialog();
	    podcast.showDialog(2);
	  }
	}
