package com.zenririo.aluthsongslk;

final class Audio533851ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio533851 audio;

    Audio533851ShowTrackInfoRunnable(final Audio533851 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

            /**
             * Same as the null-info path of the lookup listener, except the dialog is prepared
             * before the fields are set and showingTrackInfo becomes true.
             */
            @Override
            public final void run() {
                audio.removeDialog(3);
                audio.resetTrackInfo();
                audio.prepareTrackInfoDialog();
                audio.trackInfoTitle = item.title;
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;
                audio.refreshTrackInfoView();
                audio.showingTrackInfo = true;
                audio.showDialog(2);
            }
        }
