package com.zenririo.aluthsongslk;

/**
 * A basic Fetcher.ResultListener. Passes a fetched result on to the activity.
 */
final class Audio533491$16 implements Fetcher.ResultListener {
    final Audio533491 owner;
    final AudioItem item;

    Audio533491$16(Audio533491 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackResult result) {
        // Passes on the result together with the item that was requested.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onTrackError(String errorMessage, int response) {
        // Only the message of these error codes is kept
        if (response == -3 || response == -1) {
            owner.trackErrorMessage = errorMessage;
        }
    }
}
