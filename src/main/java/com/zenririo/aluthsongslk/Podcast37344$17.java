package com.zenririo.aluthsongslk;

final class Podcast37344$17 implements Runnable {
       final Podcast37344  podcast;
       final AudioItem     item;

       Podcast37344$17(Podcast37344 podcast, AudioItem item) {
          this.podcast = podcast;
          this.item    = item;
       }

       @Override
       public final void run() {
          // This fallback shows the same dialog with only the item's title and description. Every
          // other field is blanked.
          podcast.removeDialog(3);
          podcast.resetTrackInfo();
          // Unlike the track-info callback, this prepares the dialog before the fields are
          // assigned.
          podcast.prepareTrackDialog();
          podcast.title               = item.title;
          podcast.trackArtist         = "";
          podcast.album               = "";
          podcast.albumArtist         = "";
          podcast.trackYear           = "";
          podcast.trackDescription    = item.description;
          podcast.updateTrackDisplay();
          podcast.showingTrackInfo    = true;
          podcast.showDialog(2);
       }
    }
