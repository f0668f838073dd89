package com.zenririo.aluthsongslk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a live stream's status from its SHOUTcast server's status page scheme://host:port/7.html,
 * whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE. execute(url) takes the stream's URL.
 *
 * The listener is called on the UI thread: on failure onError(url, code) first, then onLoaded with
 * DownloadResult.empty(), so the caller's progress dialog always closes. Nothing is called after
 * cancel.
 */
class StreamInfoTask extends MetadataTask<String, DownloadResult> {

    /** The page was read but it is not a 7.html status line. */
    static final int NOT_STATUS_LINE = -1;
    /** The server could not be reached or the page could not be read. */
    static final int IO_ERROR = -2;
    /** The answer is not a status page at all (for example the audio itself). */
    static final int NOT_STATUS_PAGE = -3;

    // SHOUTcast v1 servers send the stream, not the page, to clients that are not browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    // A status page is one short line; more than this is not one.
    private static final int MAX_PAGE = 8192;
    private static final int TIMEOUT_MS = 15000;

    interface LoadListener {
        void onLoaded(DownloadResult result);

        void onError(String url, int code);
    }

    private final LoadListener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(final LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(final String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            // -1: not an HTTP answer at all (a SHOUTcast "ICY 200 OK" with the audio)
            if (responseCode == -1)
                return fail(NOT_STATUS_PAGE);
            if (responseCode != HttpURLConnection.HTTP_OK)
                return fail(responseCode);
            if (contentType != null && !contentType.startsWith("text/"))
                return fail(NOT_STATUS_PAGE);
            return parse(readPage(connection.getInputStream(), charset(contentType)));
        } catch (IOException e) {
            return fail(IO_ERROR);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private DownloadResult parse(final String page) {
        // The title may hold commas, so it is everything after the sixth one.
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 6)
            return fail(NOT_STATUS_LINE);
        try {
            return new DownloadResult(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()),
                    parts.length == 7 ? parts[6].trim() : "");
        } catch (NumberFormatException e) {
            return fail(NOT_STATUS_LINE);
        }
    }

    private DownloadResult fail(final int code) {
        errorCode = code;
        return DownloadResult.empty();
    }

    /** The charset a Content-Type names, else HTTP's default for text. */
    private static String charset(final String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.regionMatches(true, 0, "charset=", 0, 8))
                    return param.substring(8).replace("\"", "");
            }
        }
        return "ISO-8859-1";
    }

    private static String readPage(final InputStream in, final String charset) throws IOException {
        try {
            byte[] b = new byte[MAX_PAGE];
            int got = 0;
            int r;
            while (got < MAX_PAGE && (r = in.read(b, got, MAX_PAGE - got)) != -1)
                got += r;
            return new String(b, 0, got, charset);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(final DownloadResult result) {
        if (errorCode != 0)
            listener.onError(url, errorCode);
        listener.onLoaded(result);
    }
}
