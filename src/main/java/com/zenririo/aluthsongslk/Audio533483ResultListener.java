package com.zenririo.aluthsongslk;

final class Audio533483ResultListener implements TrackLookup.ResultListener {
    final Audio533483 audio;

    final AudioItem item;

    Audio533483ResultListener(Audio533483 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio533483.access$2900(this.audio, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 replace statusMessage; all other codes are ignored.
        if (code == -3 || code == -1) {
            this.audio.statusMessage = message;
        }
    }
}
