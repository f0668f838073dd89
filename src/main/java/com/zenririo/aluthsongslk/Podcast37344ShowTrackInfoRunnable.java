/*
 * Runnable bound to one Podcast37344 and one AudioItem. When run, it writes the item's text into
 * the activity's shared track fields and swaps dialog 3 for dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Podcast37344ShowTrackInfoRunnable implements Runnable {
       final Podcast37344  podcast;
       final AudioItem     item;

       Podcast37344ShowTrackInfoRunnable(Podcast37344 podcast, AudioItem item) {
          this.podcast = podcast;
          this.item    = item;
       }

       @Override
       public final void run() {
          // This fallback shows the same dialog with only the item's title and description. Every
          // other field is blanked.
          podcast.removeDialog(3);
          // pendingItem is cleared, as the track-info callback also does, before the fields are
          // written.
          podcast.pendingItem = null;
          podcast.trackTitle          = item.title;
          podcast.trackArtist         = "";
          podcast.trackAlbum          = "";
          podcast.trackYear           = "";
          podcast.trackShoutcast      = "";
          podcast.trackDescription    = item.description;
          // Scroll offset restarts at 0 for the new text.
          podcast.trackInfoScrollY    = 0;
          podcast.showingTrackInfo    = true;
          podcast.showDialog(2);
       }
    }
