/*
 * Copies a track info lookup result for one audio item into Podcast37383's shared track info
 * fields and opens dialog 2. The item supplies title and description, and the result supplies
 * artist, album and year, which become empty strings when it is null.
 */
package com.zenririo.aluthsongslk;

final class Podcast37383TrackInfoCallback implements TrackInfoCallback {
      final Podcast37383 podcast;
      final AudioItem item;
      
      Podcast37383TrackInfoCallback(Podcast37383 podcast, AudioItem item) {
                this.podcast = podcast;
                this.item = item;
     }
      
      @Override
      public final void onTrackInfo(TrackInfo info) {
                this.podcast.removeDialog(3);
                this.podcast.resetTrackInfo();
                this.podcast.trackInfoTitle = this.item.title;
                if(info != null) {
                          this.podcast.trackInfoArtist = info.artist;
                          this.podcast.trackInfoAlbum = info.album;
                          this.podcast.trackInfoYear = info.year;
               } else {
                          this.podcast.trackInfoArtist = "";
                          this.podcast.trackInfoAlbum = "";
                          this.podcast.trackInfoYear = "";
               }
                // The shoutcast field is cleared whatever the result holds.
                this.podcast.trackInfoShoutcast = "";
                this.podcast.trackInfoDescription = this.item.description;
                this.podcast.refreshTrackInfoView();
                this.podcast.showingTrackInfo = true;
                // The dialog is prepared only after all fields and showingTrackInfo are set.
                this.podcast.prepareTrackInfoDialog();
                this.podcast.showDialog(2);
     }
}
