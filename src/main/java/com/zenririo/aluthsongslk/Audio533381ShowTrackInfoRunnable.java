/*
 * Shows an AudioItem's track info on Audio533381 without read tags: it closes
 * DIALOG_GETTING_TRACK_INFO, clears the pending lookup, fills title and description from the item
 * and opens DIALOG_TRACK_INFO.
 */
package com.zenririo.aluthsongslk;

// ---
  final class Audio533381ShowTrackInfoRunnable implements Runnable
  {
      final Audio533381 audio;
      final AudioItem item;

      @Override
      public final void run()
      {
          // Same display as with a null trackInfo.
          audio.removeDialog(Audio533381.DIALOG_GETTING_TRACK_INFO);
          // Both pending fields are cleared together, before any track-info field is filled.
          audio.pendingTask = null; audio.pendingItem = null;
          audio.trackInfoTitle = item.title;
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
          audio.trackInfoShoutcast = "";
          audio.trackInfoDescription = item.description;
          // trackInfoScrollY goes back to 0 for each newly shown item.
          audio.trackInfoScrollY = 0;
          audio.showingTrackInfo = true;
          audio.showDialog(Audio533381.DIALOG_TRACK_INFO);
      }

      Audio533381ShowTrackInfoRunnable(Audio533381 audio, AudioItem audioitem)
      {
          this.audio = audio;
          item = audioitem;
      }
  } // Audio533381ShowTrackInfoRunnable class
// ---
