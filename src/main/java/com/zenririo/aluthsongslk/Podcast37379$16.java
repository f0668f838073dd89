package com.zenririo.aluthsongslk;

        final class TrackInfoReadyCallback implements TrackInfoCallback {
            private final Podcast37379 podcast;
            private final AudioItem item;

            TrackInfoReadyCallback(Podcast37379 Podcast37379, AudioItem podcastItem) {
                this.podcast = Podcast37379;
                this.item = podcastItem;
            }

            @Override
            public final void onTrackInfo(final TrackInfo trackInfo) {
                // Dialog 3 is closed before dialog 2 opens.
                podcast.removeDialog(3);
                // Reset first so no field from an earlier item survives.
                podcast.resetTrackInfo();
                podcast.trackInfoTitle = item.title;
                if (trackInfo != null) {
                    podcast.trackInfoArtist = trackInfo.artist;
                    podcast.trackInfoAlbum = trackInfo.album;
                    podcast.trackInfoYear = trackInfo.year;	
                } else {
                    // A null result shows blank fields instead of null or leftover values.
                    podcast.trackInfoArtist = "";	
                    podcast.trackInfoAlbum = "";	
                    podcast.trackInfoYear = "";	
                }
                podcast.trackInfoShoutcast = "";
                podcast.trackInfoDescription = item.description;
                // Views are filled only after every field is set, and the display is refreshed
                // after the flag is set.
                podcast.populateTrackInfoViews();
                podcast.showingTrackInfo = true;
                podcast.refreshTrackInfoDisplay();
                podcast.showDialog(2);	
            }
        }
