package com.zenririo.aluthsongslk;

final class Audio533851$16 implements Fetcher.ResultListener {
    final AudioItem item;
    final Audio533851 audio;

    Audio533851$16(final Audio533851 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        audio.handleTrackResult(item, trackResult);
    }

    @Override
    public final void onMessage(String filename, int messageCode) {
        // Only codes -3 and -1 record the file name in errorFilename; every other code is ignored.
        if (messageCode == -3 || messageCode == -1)
            audio.errorFilename = filename;
    }
}
