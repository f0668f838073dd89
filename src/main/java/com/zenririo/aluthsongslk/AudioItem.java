package com.zenririo.aluthsongslk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items come only from Playlist.PlaylistExpander and
 * Playlist.PlaylistLoader and never change afterwards.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types named in the _types arrays: "asset", "remote", "stream" and "podcast".
     * FEED entries exist only before expansion; the expander replaces them by their episodes.
     */
    public enum TrackType {
        ASSET,
        REMOTE,
        LIVE_STREAM,
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Case-insensitive. An empty or unknown name is inferred from the file: a web address is
         * REMOTE, anything else is an asset.
         */
        static TrackType fromName(String name, String file) {
            if (name != null) {
                String n = name.trim().toLowerCase(java.util.Locale.US);
                if (n.equals("asset"))   return ASSET;
                if (n.equals("remote"))  return REMOTE;
                if (n.equals("stream"))  return LIVE_STREAM;
                if (n.equals("podcast")) return FEED;
            }
            if (file != null && (file.startsWith("http://") || file.startsWith("https://"))) return REMOTE;
            return ASSET;
        }
    }

    /** A web address, or a file name relative to the playlist's folder in the assets. */
    public String    uri;
    public String    title;
    public String    description;
    public String    artist;
    public String    album;
    /** A podcast episode keeps its raw pubDate here. */
    public String    year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri         = uri;
        this.title       = title;
        this.description = description;
        this.type        = type;
    }

    /**
     * An item that matches no row: used when the service plays another playlist.
     */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.REMOTE);
    }

    /**
     * Null-safe: the first argument may be a getItem() result outside the playlist.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** Same track, by uri. */
    public boolean matches(AudioItem o) {
        return o != null && uri != null && uri.equals(o.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Callers add "&& !type.isLiveStream()" themselves where a live stream must be excluded. */
    public boolean isRemote() {
        return !isAsset();
    }

    /** Web tracks append their URL to the share text. */
    public boolean hasShareableUrl() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return same(uri, other.uri) && same(title, other.title)
            && same(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { uri, title, description, type });
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album  = in.readString();
            item.year   = in.readString();
            String type = in.readString();
            item.type   = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
