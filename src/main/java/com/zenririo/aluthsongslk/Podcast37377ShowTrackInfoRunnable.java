/*
 * Opens dialog 2 on the Podcast37377 screen for an item with no usable lookup result, showing only
 * its title and description.
 */
package com.zenririo.aluthsongslk;

final class Podcast37377ShowTrackInfoRunnable
    implements Runnable
{

    Podcast37377ShowTrackInfoRunnable(Podcast37377 podcast37377, AudioItem audioitem)
    {
    	podcast = podcast37377;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as a null trackinfo: metadata blanked, title and description kept, dialog 2
        // shown.
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoView();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    /**
     * Both fields are fixed at construction, so each run shows the item this runnable was built
     * for.
     */
    private final Podcast37377 podcast;
    private final AudioItem item;
}
