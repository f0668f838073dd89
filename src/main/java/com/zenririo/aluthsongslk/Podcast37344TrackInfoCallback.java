/*
 * Shows the TrackInfo lookup result for one AudioItem in Podcast37344's dialog 2. Title and
 * description come from the item. Artist, album and year come from the result, or are empty
 * strings when it is null.
 */
package com.zenririo.aluthsongslk;

final class Podcast37344TrackInfoCallback implements TrackInfoCallback {
       final Podcast37344  podcast;
       final AudioItem     item;

       Podcast37344TrackInfoCallback(Podcast37344 podcast, AudioItem item) {
          this.podcast = podcast;
          this.item    = item;
       }

       @Override
       public final void onTrackInfo(final TrackInfo result) {
          // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
          podcast.removeDialog(3);
          // pendingItem is cleared so it no longer holds this item once its result is shown.
          podcast.pendingItem = null;
          podcast.trackTitle          = item.title;
          if (result != null) {
             podcast.trackArtist      = result.artist;
             podcast.trackAlbum       = result.album;
             podcast.trackYear        = result.year;
          } else {
             podcast.trackArtist      = "";
             podcast.trackAlbum       = "";
             podcast.trackYear        = "";
          }
          // Shoutcast text is blanked on both branches, whether or not a result arrived.
          podcast.trackShoutcast      = "";
          podcast.trackDescription    = item.description;
          // Scroll offset restarts at 0 so the new text is shown from the top.
          podcast.trackInfoScrollY    = 0;
          podcast.showingTrackInfo    = true;
          podcast.showDialog(2);
       }
    }
