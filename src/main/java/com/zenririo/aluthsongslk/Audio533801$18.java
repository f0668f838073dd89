package com.zenririo.aluthsongslk;

final class Audio533801$18 implements Runnable {
    final Audio533801 audio;
    final AudioItem item;

    Audio533801$18(Audio533801 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio533801.access$4500(this.audio);
        Audio533801.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio533801.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
