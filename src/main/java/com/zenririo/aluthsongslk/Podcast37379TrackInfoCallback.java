/*
 * Receives the track info lookup result for one audio item and loads it into Podcast37379's shared
 * track info fields before opening dialog 2. Title and description always come from the item,
 * while artist, album and year come from the result, or are blanked when it is null. The shoutcast
 * field is cleared on both paths.
 */
package com.zenririo.aluthsongslk;

        final class Podcast37379TrackInfoCallback implements TrackInfoCallback {
            private final Podcast37379 podcast;
            private final AudioItem item;

            Podcast37379TrackInfoCallback(Podcast37379 Podcast37379, AudioItem podcastItem) {
                this.podcast = Podcast37379;
                this.item = podcastItem;
            }

            @Override
            public final void onTrackInfo(final TrackInfo trackInfo) {
                // Dialog 3 is removed and the fields reset before any new value is written.
                podcast.removeDialog(3);
                podcast.resetTrackInfo();
                podcast.trackInfoTitle = item.title;
                if (trackInfo != null) {
                    podcast.trackInfoArtist = trackInfo.artist;
                    podcast.trackInfoAlbum = trackInfo.album;
                    podcast.trackInfoYear = trackInfo.year;	
                } else {
                    podcast.trackInfoArtist = "";	
                    podcast.trackInfoAlbum = "";	
                    podcast.trackInfoYear = "";	
                }
                podcast.trackInfoShoutcast = "";
                podcast.trackInfoDescription = item.description;
                // The view is refreshed only after every field is set, and the dialog is prepared
                // after the flag is set.
                podcast.refreshTrackInfoView();
                podcast.showingTrackInfo = true;
                podcast.prepareTrackInfoDialog();
                podcast.showDialog(2);	
            }
        }
