package com.zenririo.aluthsongslk;

final class ShowTrackInfoRunnable implements Runnable {

    final Podcast37363 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast37363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Here the dialog is prepared before the fields are set. It shows only the item's title
        // and description.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
