package com.zenririo.aluthsongslk;

final class Audio533801$17 implements TrackInfoCallback {
    final Audio533801 audio;
    final AudioItem item;

    Audio533801$17(Audio533801 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio533801.access$4500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio533801.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        Audio533801.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
