package com.zenririo.aluthsongslk;

/**
 * Shows only the item's title and description, with every other track info field blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio533188 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio533188 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        owner.removeDialog(3);
        Audio533188.resetTrackInfo(owner);
        // The progress is dismissed before the fields are filled, unlike in
        // TrackInfoLoadedCallback.
        Audio533188.dismissProgress(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio533188.applyTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
