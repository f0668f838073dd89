package com.zenririo.aluthsongslk;

final class Audio533483TrackInfoListener implements TrackInfoListener {
    final Audio533483 audio;

    final AudioItem item;

    Audio533483TrackInfoListener(Audio533483 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio533483.access$4500(this.audio);
        this.audio.trackTitle = this.item.title;
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackGenre = info.genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }

        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        Audio533483.access$4300(this.audio);
        this.audio.trackInfoReady = true;
        Audio533483.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
