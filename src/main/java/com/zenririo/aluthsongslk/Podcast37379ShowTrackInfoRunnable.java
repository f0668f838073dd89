package com.zenririo.aluthsongslk;

        final class Podcast37379ShowTrackInfoRunnable implements Runnable {
            private final Podcast37379 podcast;
            private final AudioItem item;

            Podcast37379ShowTrackInfoRunnable(Podcast37379 Podcast37379, AudioItem podcastItem) {
                this.podcast = Podcast37379;
                this.item = podcastItem;
            }

            @Override
            @SuppressWarnings("deprecation")
            public final void run() {
                // Same as the callback with no track info, except that the dialog is prepared
                // right after the reset, before the fields and showingTrackInfo are set.
                podcast.removeDialog(3);
                podcast.resetTrackInfo();
                podcast.prepareTrackInfoDialog();
                podcast.trackInfoTitle = item.title;
                {
                    // Only title and description come from the item; the other fields stay blank.
                    podcast.trackInfoArtist = "";	
                    podcast.trackInfoAlbum = "";	
                    podcast.trackInfoYear = "";	
                }
                podcast.trackInfoShoutcast = "";
                podcast.trackInfoDescription = item.description;
                podcast.refreshTrackInfoView();
                podcast.showingTrackInfo = true;
                podcast.showDialog(2);
            }
        }
