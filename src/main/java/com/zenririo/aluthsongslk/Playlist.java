package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play order and the repeat and shuffle modes. Screens,
 * playlist managers and the audio service share one instance, so the fields are public. The items
 * never change after the playlist is built or read; only the current index and the play order do.
 * Playlists come from PlaylistExpander.build() or PlaylistLoader.getPlaylist().
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Saved by name under "PLAYLIST_MODE", so the constants must not be renamed. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the current index moves on: a user's tap, or the end of a track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Audio screens build their playlists AUTOMATIC, Podcast screens MANUAL. */
    public enum PlaylistOrigin { AUTOMATIC, MANUAL }

    /** The playlist id, e.g. "Audio533186/playlist_5". */
    public String                    id;
    /** The assets sub-folder of asset tracks. Always the same as id. */
    public String                    folder;
    public String                    title;
    public String                    description;
    public String                    author;
    public String                    imageUrl;
    public String                    link;
    public String                    category;
    public PlaylistOrigin            origin;
    public String                    ownerClassName;
    public String                    episodeClassName;
    public RepeatMode                repeatMode  = RepeatMode.OFF;
    public ShuffleMode               shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What the service was doing with this playlist, as last seen by a screen. */
    public AudioService.PlayerState  playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem>    items;
    /** The shuffled play order: item positions. Items themselves never move. */
    private int[]                    shuffledOrder;
    private volatile int             currentIndex;

    Playlist(String id, List<AudioItem> items) {
        this.id            = id;
        this.folder        = id;
        this.items         = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        this.shuffledOrder = new int[items.size()];
        for (int i = 0; i < shuffledOrder.length; i++) shuffledOrder[i] = i;
        this.currentIndex  = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    /** Null outside 0..size()-1. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is no current item. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** By AudioItem.equals; -1 if absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** -1 if no item has this uri. */
    public int indexOfUri(String uri) {
        if (uri == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** The uri of item index (the audio cache key), or null outside the playlist. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next item in play order, wrapping at the end. Whether an automatic advance
     * should move at all (repeat modes) is the service's decision.
     */
    public void next(AdvanceReason reason) {
        step(1);
    }

    /** Moves to the previous item in play order, wrapping at the start. */
    public void previous() {
        step(-1);
    }

    /** True when the current item is the last one in play order. */
    public boolean isLastInOrder() {
        int[] order = playOrder();
        return order.length > 0 && order[order.length - 1] == currentIndex;
    }

    private void step(int delta) {
        int count = items.size();
        if (count == 0) return;
        int[] order    = playOrder();
        int   position = -1;
        for (int i = 0; i < count; i++) {
            if (order[i] == currentIndex) position = i;
        }
        if (position == -1) position = delta > 0 ? count - 1 : 0;
        currentIndex = order[(position + delta + count) % count];
    }

    /** Item positions in the order they are played. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) return shuffledOrder;
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        return order;
    }

    /** Draws a new play order on every call. */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) positions.add(i);
        Collections.shuffle(positions);
        int[] order = new int[positions.size()];
        for (int i = 0; i < order.length; i++) order[i] = positions.get(i);
        shuffledOrder = order;
    }

    /** The same playlist, possibly another instance of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same instance. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The same tracks played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) return true;
        return other != null && items.equals(other.items)
            && java.util.Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * True when the arrays hold a podcast feed: only entries that need the network make a
     * playlist expandable, since other playlists are built on the main thread.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        try {
            Resources res   = context.getResources();
            String[]  types = res.getStringArray(typesResId);
            String[]  files = res.getStringArray(filesResId);
            for (int i = 0; i < files.length; i++) {
                String type = i < types.length ? types[i] : null;
                if (files[i] != null && files[i].length() > 0
                        && AudioItem.TrackType.fromName(type, files[i]) == AudioItem.TrackType.FEED) return true;
            }
        } catch (Resources.NotFoundException e) {
            return false;
        }
        return false;
    }

    /** Nothing to synchronise: the shared instance is the state. */
    public static void sync() {
    }

    /**
     * Builds a playlist from the four parallel arrays (files, titles, descriptions, types). Podcast
     * feeds are downloaded and parsed inside build(), so build() must run off the main thread when
     * the arrays hold a feed. cancel() may be called from any thread; build() then returns null.
     */
    public static class PlaylistExpander {
        /** The playlist id, which is also the assets folder. */
        public String         id;
        public String         title;
        public String         description;
        public String         author;
        public String         imageUrl;
        public String         link;
        public String         category;
        public PlaylistOrigin origin;
        public String         ownerClassName;
        public String         episodeClassName;
        public RepeatMode     repeatMode  = RepeatMode.OFF;
        public ShuffleMode    shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<String[]>               entries   = new ArrayList<String[]>();
        private volatile PlaylistLoader.LoadState  state     = PlaylistLoader.LoadState.PENDING;
        private volatile boolean                   cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id    = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                             res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** One entry per file. A missing title or description is "", a missing type is inferred. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                entries.add(new String[] {
                    files[i],
                    titles       != null && i < titles.length       && titles[i]       != null ? titles[i]       : "",
                    descriptions != null && i < descriptions.length && descriptions[i] != null ? descriptions[i] : "",
                    types        != null && i < types.length        ? types[i]         : null
                });
            }
            state = cancelled ? PlaylistLoader.LoadState.CANCELLED : PlaylistLoader.LoadState.PENDING;
            return this;
        }

        /** Null when cancelled or when a feed cannot be read. */
        public Playlist build() {
            state = PlaylistLoader.LoadState.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                for (String[] entry : entries) {
                    if (cancelled) break;
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry[3], entry[0]);
                    if (type == AudioItem.TrackType.FEED) readFeed(entry[0], items);
                    else items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoadState.FAILED;
                return null;
            }
            if (cancelled) {
                state = PlaylistLoader.LoadState.CANCELLED;
                return null;
            }
            Playlist playlist = new Playlist(id, items);
            playlist.title            = title;
            playlist.description      = description;
            playlist.author           = author;
            playlist.imageUrl         = imageUrl;
            playlist.link             = link;
            playlist.category         = category;
            playlist.origin           = origin;
            playlist.ownerClassName   = ownerClassName;
            playlist.episodeClassName = episodeClassName;
            playlist.repeatMode       = repeatMode;
            playlist.shuffleMode      = shuffleMode;
            state = PlaylistLoader.LoadState.FINISHED;
            return playlist;
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes a remote track. The channel
         * fills the header fields that are still null. Stops between items once cancelled.
         */
        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                String channelTitle = null, channelAuthor = null;
                String itemTitle = null, itemDescription = null, itemDate = null, itemAuthor = null, itemUri = null;
                boolean inItem = false, inImage = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String  name = parser.getName();
                    // Plain RSS elements have no namespace; of the extensions only itunes:author
                    // and itunes:image (by its href) are read.
                    boolean rss  = "".equals(parser.getNamespace());
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            itemTitle = itemDescription = itemDate = itemAuthor = itemUri = null;
                        } else if ("enclosure".equals(name)) {
                            if (inItem) itemUri = parser.getAttributeValue(null, "url");
                        } else if ("image".equals(name)) {
                            String href = parser.getAttributeValue(null, "href");
                            if (href != null) { if (!inItem && imageUrl == null) imageUrl = href; }
                            else inImage = true;
                        } else if ("author".equals(name)) {
                            if (inItem) itemAuthor = parser.nextText();
                            else        channelAuthor = parser.nextText();
                        } else if (!rss) {
                            continue;
                        } else if (inImage) {
                            if ("url".equals(name) && imageUrl == null) imageUrl = parser.nextText();
                        } else if (inItem) {
                            if ("title".equals(name))            itemTitle       = parser.nextText();
                            else if ("description".equals(name)) itemDescription = parser.nextText();
                            else if ("pubDate".equals(name))     itemDate        = parser.nextText();
                        } else {
                            if ("title".equals(name))            channelTitle    = parser.nextText();
                            else if ("description".equals(name)) { String s = parser.nextText(); if (description == null) description = s; }
                            else if ("link".equals(name))        { String s = parser.nextText(); if (link == null) link = s; }
                            else if ("category".equals(name))    { String s = parser.nextText(); if (category == null) category = s; }
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("image".equals(name)) inImage = false;
                        else if ("item".equals(name)) {
                            inItem = false;
                            if (itemUri != null) {
                                AudioItem item = new AudioItem(itemUri, itemTitle != null ? itemTitle : "",
                                                               itemDescription != null ? itemDescription : "",
                                                               AudioItem.TrackType.REMOTE);
                                item.year   = itemDate;
                                item.album  = channelTitle;
                                item.artist = itemAuthor != null ? itemAuthor : channelAuthor;
                                items.add(item);
                            }
                        }
                    }
                }
                if (title == null)  title  = channelTitle;
                if (author == null) author = channelAuthor;
            } finally {
                in.close();
                connection.disconnect();
            }
        }

        /** Called from the main thread while addTracks or build may be running. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads and writes the playlist file "<id>_playlist.json" in the app's private storage. load()
     * only looks at the file (its timestamp); getPlaylist() parses it. Every failure of load() and
     * save() throws, so the state is FAILED only after an exception or a parse error.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** The main thread may set CANCELLED at any time. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was last written, in ms since the epoch. */
        public long               timestamp;

        private final Playlist    playlist;
        private String            filename;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void load(Context context, String filename) throws IOException {
            start();
            this.filename = filename;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                finish(LoadState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            finish(LoadState.FINISHED);
        }

        /** Parses the file last passed to load(); null on a read or parse error. */
        public Playlist getPlaylist(Context context) {
            try {
                InputStream           in  = context.openFileInput(filename);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try {
                    byte[] chunk = new byte[8192];
                    for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
                } finally {
                    in.close();
                }
                return fromJson(new JSONObject(buf.toString("UTF-8")));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try {
                byte[]       json = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out  = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            finish(LoadState.FINISHED);
        }

        /** A cancel set meanwhile by the main thread is kept. */
        private void start() {
            if (state != LoadState.CANCELLED) state = LoadState.RUNNING;
        }

        private void finish(LoadState result) {
            if (state != LoadState.CANCELLED) state = result;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("folder", p.folder);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("imageUrl", p.imageUrl);
            json.put("link", p.link);
            json.put("category", p.category);
            json.put("origin", p.origin != null ? p.origin.name() : null);
            json.put("ownerClassName", p.ownerClassName);
            json.put("episodeClassName", p.episodeClassName);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("currentIndex", p.getCurrentIndex());
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("uri", item.uri);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("type", item.type != null ? item.type.name() : null);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                items.put(i);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray       array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int n = 0; n < array.length(); n++) {
                JSONObject i    = array.getJSONObject(n);
                String     type = i.optString("type", null);
                AudioItem  item = new AudioItem(i.optString("uri", null), i.optString("title", null),
                                                i.optString("description", null),
                                                type != null ? AudioItem.TrackType.valueOf(type) : null);
                item.artist = i.optString("artist", null);
                item.album  = i.optString("album", null);
                item.year   = i.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null), items);
            p.folder           = json.optString("folder", p.id);
            p.title            = json.optString("title", null);
            p.description      = json.optString("description", null);
            p.author           = json.optString("author", null);
            p.imageUrl         = json.optString("imageUrl", null);
            p.link             = json.optString("link", null);
            p.category         = json.optString("category", null);
            p.ownerClassName   = json.optString("ownerClassName", null);
            p.episodeClassName = json.optString("episodeClassName", null);
            String origin      = json.optString("origin", null);
            String repeat      = json.optString("repeatMode", null);
            String shuffle     = json.optString("shuffleMode", null);
            if (origin  != null) p.origin      = PlaylistOrigin.valueOf(origin);
            if (repeat  != null) p.repeatMode  = RepeatMode.valueOf(repeat);
            if (shuffle != null) p.shuffleMode = ShuffleMode.valueOf(shuffle);
            p.setCurrentIndex(json.optInt("currentIndex", p.getCurrentIndex()));
            return p;
        }
    }
}
