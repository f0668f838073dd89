package com.zenririo.aluthsongslk;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The phone's decoder under Robolectric: tells ShadowMediaPlayer how long each source the app may
 * play lasts. Files (assets opened as file descriptors, files on the phone such as downloads in the
 * audio cache, audio files served by the web stub) last FILE_DURATION ms; the stub's live stream
 * does not end (as long as an int allows). A web file the stub does not serve, or any other
 * source, is unknown, so setDataSource fails as it would on a phone.
 */
public final class PhoneDecoder {
    public static final int FILE_DURATION = 2000;
    private static final String WEB = "http://localhost:18080/";

    private PhoneDecoder() {
    }

    /** Call once per test, before the app creates a MediaPlayer (Robolectric resets it between tests). */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(PhoneDecoder::decode);
    }

    private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        // DataSource keeps the URL, or the descriptor and offset, in this one field.
        String name = ReflectionHelpers.getField(source, "dataSource");
        if (name.startsWith("java.io.FileDescriptor") || new File(name).isFile()) {
            return new ShadowMediaPlayer.MediaInfo(FILE_DURATION, 0);
        }
        if (name.equals(WEB + "stream")) {
            return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
        }
        if (name.startsWith(WEB) && isServed(name)) {
            return new ShadowMediaPlayer.MediaInfo(FILE_DURATION, 0);
        }
        return null;
    }

    private static boolean isServed(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
