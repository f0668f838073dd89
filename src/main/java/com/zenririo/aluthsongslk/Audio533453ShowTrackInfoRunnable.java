package com.zenririo.aluthsongslk;

final class Audio533453ShowTrackInfoRunnable implements Runnable
{
    final Audio533453 audio;
    final AudioItem item;

    Audio533453ShowTrackInfoRunnable(Audio533453 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This is the fallback without a lookup result. Only title and description are filled, and
        // everything else is empty.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The view is refreshed and the flag set before showDialog(2), in the same order as the
        // normal result path.
        this.audio.refreshTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
