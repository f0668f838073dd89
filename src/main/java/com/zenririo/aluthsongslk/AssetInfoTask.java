package com.zenririo.aluthsongslk;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a file packaged with the app. execute(afd) takes the descriptor from
 * getAssets().openFd(path) and closes it. The callback gets the tags on the UI thread, or null
 * when none could be read.
 */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        InputStream in = null;
        try {
            in = afd.createInputStream();
            return readTags(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                afd.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
