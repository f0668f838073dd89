package com.zenririo.aluthsongslk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a file on the web from its bytes. execute(url) takes the file's URL. The
 * callback gets the tags on the UI thread, or null when none could be read.
 */
class HttpMetadataTask extends MetadataTask<String, TrackInfo> {

    private static final int TIMEOUT_MS = 15000;

    private final TrackInfoCallback callback;

    HttpMetadataTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
