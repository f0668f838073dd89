package com.zenririo.aluthsongslk;

/**
 * Receives a file's tags from AssetInfoTask or HttpMetadataTask, on the UI thread.
 * info is null when no tags could be read.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
