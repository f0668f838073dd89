package com.zenririo.aluthsongslk;

final class Audio533483ShowTrackDialog implements Runnable {
    final Audio533483 audio;

    final AudioItem item;

    Audio533483ShowTrackDialog(Audio533483 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio533483.access$4500(this.audio);
        Audio533483.access$4700(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        Audio533483.access$4300(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
