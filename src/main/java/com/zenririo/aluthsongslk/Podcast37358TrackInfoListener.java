package com.zenririo.aluthsongslk;

/**
 * This fills the owner's info fields from the track info and then shows the info dialog.
 */
final class Podcast37358TrackInfoListener implements TrackInfoCallback {

    final AudioItem item;
    final Podcast37358 owner;

    Podcast37358TrackInfoListener(Podcast37358 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        owner.removeDialog(3);
        owner.retrievingTrackInfo();

        owner.infoTitle = item.title;

        // When info is null, artist, album and year are blanked, so values from an earlier track
        // do not remain.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoComment = "";
        owner.infoDescription = item.description;

        owner.initInfoTextView();

        // This is set only after the text view has been filled and before the dialog is shown.
        owner.infoReady = true;
        owner.onSpectrumChanged();
        owner.showDialog(2);
    }

}
