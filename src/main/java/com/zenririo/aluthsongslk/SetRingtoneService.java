/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the track, its asset
 * folder and the sound type, and maps the type to a public folder with getDirectory. It then hands
 * off to setSound, which picks a source stream, copies it with copy into a new MediaStore entry
 * and makes that entry the default. Success goes out as RINGTONE_SET plus a toast. A missing item,
 * an unknown type, or an IOException or SecurityException from setSound all go through
 * reportError.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RingtoneManager types 1, 2 and
 * 4). The track is copied from the assets, from the audio cache, or from the web into the public
 * Ringtones, Notifications or Alarms folder, entered in the MediaStore with the matching IS_* flag,
 * and made the default. The outcome is shown as a toast and sent as the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extra holding the AudioItem parcel; the next two extras give its asset folder and the
     * RingtoneManager type, and the type is echoed back in both result broadcasts.
     */
    public static final String AUDIO_ITEM = "com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Broadcast actions for success and failure, each sent with the default category and the
     * RINGTONE_TYPE extra.
     */
    public static final String RINGTONE_SET = "com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.zenririo.aluthsongslk.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name given here names the worker thread IntentService handles requests on.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no track, so it is ignored without any broadcast or toast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to 0, which getDirectory maps to null, so it is reported as an
        // error rather than guessed.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        String directory = getDirectory(type);
        if (item == null || directory == null) {
            reportError(type, null);
        } else {
            try {
                // Success is broadcast only after setSound returns without throwing.
                setSound(item, folder, type, directory);
                Intent broadcastIntent = new Intent(RINGTONE_SET);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(RINGTONE_TYPE, type);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                showToast(getString(R.string.sound_set_as, item.title, getTypeName(type)));
            } catch (IOException | SecurityException e) {
                reportError(type, null);
            }
        }
    }

    private void setSound(AudioItem item, String folder, int type, String directory) throws IOException {
        String source;
        InputStream in;
        if (item.isAsset()) {
            // Asset tracks are relative to the optional folder: folder "audio" with uri "a.mp3"
            // opens "audio/a.mp3", while an empty folder uses the uri alone.
            source = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(source);
        } else {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            // An empty path means "not cached", so a missing map, an uncached uri or a cache entry
            // whose file is gone all fall through to downloading.
            String cachedPath = cacheMap != null && cacheMap.isCached(item.uri) ? cacheMap.getFilePath(item.uri) : "";
            if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                source = cachedPath;
                in = new FileInputStream(cachedPath);
            } else {
                source = item.uri;
                in = openUrl(item.uri);
            }
        }
        // From here the source stream is open, and the finally below closes it whatever happens.
        try {
            String name = source.substring(source.lastIndexOf('/') + 1);
            int query = name.indexOf('?');
            if (query >= 0) {
                name = name.substring(0, query);
            }
            String extension = "mp3";
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                extension = name.substring(dot + 1).toLowerCase();
                name = name.substring(0, dot);
            }
            // The trimmed track title is preferred; the name from the source is used only when the
            // title is blank.
            String title = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : name;
            // Characters other than letters, digits, space, dot, underscore and hyphen become
            // underscores, so "Rock & Roll" is stored as "Rock _ Roll.mp3".
            String fileName = title.replaceAll("[^A-Za-z0-9 ._-]", "_") + "." + extension;
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            // Falls back to audio/mpeg when MimeTypeMap does not know the extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one of the three flags is true, matching the requested type, and IS_MUSIC is
            // cleared so the entry is not marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the MediaStore from Android 10 on.
                String relativePath = directory + "/";
                Uri contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // Earlier entries with the same folder and display name are deleted first, so
                // setting the same track again replaces it rather than adding a second entry.
                Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[]{relativePath, fileName}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
                    }
                    cursor.close();
                }
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // The row is inserted before any bytes are written and then filled through
                // openOutputStream.
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("Unable to add " + fileName);
                }
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("Unable to write " + uri);
                }
                // SIZE is updated afterwards because the byte count is known only once copy has
                // finished.
                long size = copy(in, out);
                ContentValues sizeValues = new ContentValues();
                sizeValues.put(MediaStore.MediaColumns.SIZE, size);
                resolver.update(uri, sizeValues, null, null);
            } else {
                // Before Android 10 the file is written directly into the public folder; mkdirs
                // covers a folder that does not exist yet.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, fileName);
                long size = copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // Any row already pointing at this path is removed before inserting, since the
                // file there has just been overwritten.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, size);
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("Unable to add " + path);
                }
            }
            // Writing the default sound is a system setting and can throw SecurityException when
            // the app may not write system settings.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } finally {
            in.close();
        }
    }

    /**
     * Opens a web file like the cache downloader does: redirects are followed and an HTML page is
     * refused.
     */
    private static InputStream openUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "audio/*");
        int code = connection.getResponseCode();
        String contentType = connection.getContentType();
        // Any status outside 200–299, or an HTML body even with status 200, is refused so it is
        // not saved as a sound.
        if (code < 200 || code >= 300 || (contentType != null && contentType.toLowerCase().startsWith("text/html"))) {
            connection.disconnect();
            throw new IOException("Unable to download " + url);
        }
        return connection.getInputStream();
    }

    /**
     * Returns the number of bytes copied, which callers store as SIZE; the output is always closed
     * here, while the input is left to the caller.
     */
    private static long copy(InputStream in, OutputStream out) throws IOException {
        long size = 0;
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, and the > 0 test also stops on a zero-length read.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                size += count;
            }
        } finally {
            out.close();
        }
        return size;
    }

    /**
     * Unknown types map to null, which onHandleIntent treats as an error before any file work
     * starts.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // An unknown type is shown as its number, so type 0 appears as "0" in the message.
                return String.valueOf(type);
        }
    }

    /**
     * Sends ERROR and shows the message, or "unable to set" with the type name when there is none.
     */
    private void reportError(int type, String message) {
        if (message == null) {
            message = getString(R.string.unable_to_set_sound, getTypeName(type));
        }
        Intent broadcastIntent = new Intent(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(RINGTONE_TYPE, type);
        // The message also travels in the broadcast, so a receiver can show the same text as the
        // toast.
        broadcastIntent.putExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        showToast(message);
    }

    private void showToast(final String message) {
        // onHandleIntent runs on a worker thread without a looper, so the toast is posted to the
        // main thread; the application context is used because an IntentService stops itself once
        // its queue is empty.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
