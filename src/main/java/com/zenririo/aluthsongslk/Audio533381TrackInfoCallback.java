/*
 * Applies the result of a tag read for one AudioItem to Audio533381: it closes
 * DIALOG_GETTING_TRACK_INFO, clears the pending lookup, fills the track-info fields and opens
 * DIALOG_TRACK_INFO.
 */
package com.zenririo.aluthsongslk;

// ---
  final class Audio533381TrackInfoCallback implements TrackInfoCallback
  {
      final Audio533381 audio;
      final AudioItem item;

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
          audio.removeDialog(Audio533381.DIALOG_GETTING_TRACK_INFO);
          audio.pendingTask = null; audio.pendingItem = null;
          // Title and description always come from the item, never from trackInfo.
          audio.trackInfoTitle = item.title;
          // With a null trackInfo, artist, album and year become empty strings, so a failed read
          // yields empty text rather than nulls.
          if(trackInfo != null)
          {
              audio.trackInfoArtist = trackInfo.artist;
              audio.trackInfoAlbum = trackInfo.album;
              audio.trackInfoYear = trackInfo.year;
          } else
          {
              audio.trackInfoArtist = "";
              audio.trackInfoAlbum = "";
              audio.trackInfoYear = "";
          }
          // The shoutcast field is cleared in both branches.
          audio.trackInfoShoutcast = "";
          audio.trackInfoDescription = item.description;
          audio.trackInfoScrollY = 0;
          audio.showingTrackInfo = true;
          audio.showDialog(Audio533381.DIALOG_TRACK_INFO);
      }

      Audio533381TrackInfoCallback(Audio533381 audio, AudioItem audioitem)
      {
          this.audio = audio;
          item = audioitem;
      }
  } // Audio533381TrackInfoCallback class
// ---
