/*
 * Holds one CacheItem per key in an access-ordered LinkedHashMap, so every get or put moves a key
 * to the tail and trim evicts from the head. Setters go through obtain, which creates a missing
 * entry and trims, and they call changed only when a value actually differs. Only a file's bare
 * name is stored; full paths are rebuilt under getDirectory on each call. write and read
 * round-trip the entries as JSON, and mergeFrom folds in copied entries from another map.
 */
package com.zenririo.aluthsongslk;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache entries of one cache file, keyed by track URL and kept in access order. Sync tasks call
 * it from background threads while the service receivers run on the main thread, so every method is
 * synchronized. Past its capacity the least recently used entry that is neither pinned nor in use is
 * dropped, together with its file.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, trim drops any entry that is neither pinned nor in use as soon as it is
     * added, and the null callback reports no deletion.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDeleted(String key, String filePath, boolean result);
    }

    /**
     * Called from changed while this map's lock is held, on whatever thread made the change.
     */
    AudioCacheListener.StatusListener listener;
    DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * The third argument true selects access order, so get, put and replacing a value all count as
     * uses for eviction.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback cb) {
        this.capacity = capacity;
        this.deleteCallback = cb;
    }

    /**
     * containsKey does not count as an access, so checking an entry leaves its eviction order
     * alone.
     */
    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry is pinned or downloaded. The file itself is not checked.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.pinned || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() and adds no entry, unlike the setters, which
        // create one.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    synchronized void setStatus(String key, CacheItem.CacheState s) {
        CacheItem item = obtain(key);
        if (item.state != s) {
            item.state = s;
            changed(item);
        }
    }

    synchronized void setPinned(String key, boolean v) {
        CacheItem item = obtain(key);
        if (item.pinned != v) {
            item.pinned = v;
            changed(item);
        }
    }

    synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    synchronized void setProgress(String key, int v) {
        CacheItem item = obtain(key);
        if (item.progress != v) {
            item.progress = v;
            changed(item);
        }
    }

    synchronized void setProgressAndStatus(String key, int v, CacheItem.CacheState s) {
        CacheItem item = obtain(key);
        if (item.progress != v || item.state != s) {
            item.progress = v;
            item.state = s;
            changed(item);
        }
    }

    /**
     * Takes a key or the bare file name of an entry. A key gives its entry's path, a bare name its
     * path in the cache directory, anything else "".
     */
    synchronized String getFilePath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() == 0) {
            return "";
        }
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            return pathOf(item);
        }
        // A bare name such as "a.mp3" becomes getDirectory() + "/a.mp3"; a URL that is not a key
        // contains '/' and falls through to "".
        if (keyOrFileName.indexOf('/') < 0) {
            return getDirectory() + "/" + keyOrFileName;
        }
        return "";
    }

    synchronized void setFilePath(String key, String path) {
        CacheItem item = obtain(key);
        // Only the last path segment is kept, so "/x/y/song.mp3" stores "song.mp3", which pathOf
        // later places under getDirectory; a null path stores "", which pathOf reads as no file.
        String name = path != null ? new File(path).getName() : "";
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(item);
        }
    }

    synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The app's own directory on the external storage, which needs no permission.
     */
    String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.zenririo.aluthsongslk/files/audio_cache";
    }

    /**
     * A new name in the cache directory that keeps the extension of the URL.
     */
    String createTempPath(String key) {
        String extension = "";
        // Example: a key ending in "/track.mp3?x=1" gives "track.mp3?x=1", then "track.mp3", then
        // ".mp3". A key without '/' is used whole, and a name without a dot gets no extension.
        String last = key.substring(key.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        int dot = last.lastIndexOf('.');
        if (dot >= 0) {
            extension = last.substring(dot);
        }
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + extension;
    }

    /**
     * Copies every entry of other into this map. other is the live map, so its entries win.
     */
    void mergeFrom(AudioCacheMap other) {
        // The copies are taken under other's lock, which is released before this lock is taken, so
        // the two locks are never held together and the maps share no CacheItem objects.
        List<CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (CacheItem copy : copies) {
                // put replaces an existing entry with the same key and moves it to the newest end,
                // without notifying the listener.
                items.put(copy.uri, copy);
            }
            trim();
        }
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            copies.add(copy(item));
        }
        return copies;
    }

    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Values are written in access order, and read inserts them in that same order, so
            // least-recently-used order survives a save and load.
            for (CacheItem item : items.values()) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("state", item.state.name());
                entry.put("pinned", item.pinned);
                entry.put("fileName", item.fileName);
                entry.put("progress", item.progress);
                array.put(entry);
            }
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("items", array);
            out.write(root.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by write(). A download that was running is queued again, and an unknown
     * state reads as NONE.
     */
    static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("uri"));
                String state = entry.optString("state");
                for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
                    if (s.name().equals(state)) {
                        item.state = s;
                    }
                }
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.pinned = entry.optBoolean("pinned");
                item.fileName = entry.optString("fileName");
                item.progress = entry.optInt("progress", -1);
                // Entries go into items directly, bypassing obtain, so no trim runs here and a
                // loaded map may exceed its capacity until the next insert or merge.
                map.items.put(item.uri, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // New entries land at the newest end; if every older entry is pinned or in use, trim
            // can remove this one too, and the returned item is then not in the map.
            item = new CacheItem(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void changed(CacheItem item) {
        if (listener != null) {
            // The current state is sent even when only progress, pin or file name changed.
            listener.onStatusChanged(item.uri, item.state);
        }
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }

    private void trim() {
        // Iteration starts at the least recently used entry and stops once size is within capacity
        // or the entries run out. Example: capacity 2 with A pinned, then idle B, C and D: A is
        // skipped, B and C are removed, and the loop ends at size 2.
        Iterator<CacheItem> iterator = items.values().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            CacheItem item = iterator.next();
            if (!item.pinned && !isInUse(item.state)) {
                iterator.remove();
                String path = pathOf(item);
                // The entry is dropped even when no file exists; the callback fires only for an
                // existing file and receives false when delete fails.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean result = new File(path).delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleted(item.uri, path, result);
                    }
                }
            }
        }
    }

    private static boolean isInUse(CacheItem.CacheState state) {
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
                || state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING
                || state == CacheItem.CacheState.PAUSED;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.uri);
        copy.state = item.state;
        copy.pinned = item.pinned;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
