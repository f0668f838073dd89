package com.zenririo.aluthsongslk;

final class Podcast37344$16 implements TrackInfoCallback {
       final Podcast37344  podcast;
       final AudioItem     item;

       Podcast37344$16(Podcast37344 podcast, AudioItem item) {
          this.podcast = podcast;
          this.item    = item;
       }

       @Override
       public final void onTrackInfo(final TrackInfo result) {
          // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
          podcast.removeDialog(3);
          podcast.resetTrackInfo();
          podcast.title               = item.title;
          if (result != null) {
             podcast.trackArtist      = result.trackArtist;
             podcast.album            = result.album;
             podcast.albumArtist      = result.albumArtist;
          } else {
             podcast.trackArtist      = "";
             podcast.album            = "";
             podcast.albumArtist      = "";
          }
          podcast.trackYear           = "";
          podcast.trackDescription    = item.description;
          podcast.updateTrackDisplay();
          podcast.showingTrackInfo    = true;
          // The fields are filled and the display updated before the dialog is prepared.
          podcast.prepareTrackDialog();
          podcast.showDialog(2);
       }
    }
