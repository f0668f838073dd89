package com.zenririo.aluthsongslk;

/**
 * A live stream's status, as its SHOUTcast server reports it on /7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * empty() is the one instance meaning "no status"; callers compare it with ==.
 */
final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server has a source connected. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    DownloadResult(final int currentListeners, final int status, final int peakListeners,
                   final int maxListeners, final int uniqueListeners, final int bitrate,
                   final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server gave none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
