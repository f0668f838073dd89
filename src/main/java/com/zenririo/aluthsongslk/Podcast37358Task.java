package com.zenririo.aluthsongslk;

/**
 * This is the fallback when no track info is available: only the title and description are filled
 * and the rest is blank. prepareTrackInfoDialog() is called here before the fields are set.
 */
final class Podcast37358Task implements Runnable {

    final AudioItem item;
    final Podcast37358 owner;

    Podcast37358Task(Podcast37358 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoView();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
