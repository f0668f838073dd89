// Stand-in: part of stubs.WebStub, which stands in for the web servers the app talks to (podcast
// feeds, audio file hosts, a SHOUTcast radio server). This is the radio: a live stream that plays
// the mp3 files of stubs/www/audio in turn, in real time, and its SHOUTcast v1 status from live counters.
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Radio {

    private static final Charset[] ID3_CHARSETS = {
            StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    private final List<String> titles = new ArrayList<>();
    /** The audio of each file, its ID3v2 tag left out (a radio sends only the sound). */
    private final List<byte[]> sounds = new ArrayList<>();
    private final long playlistBytes;
    private final int bitrate;
    private final int maxListeners;
    private final long startMillis = System.currentTimeMillis();
    private final Set<HttpExchange> listeners = ConcurrentHashMap.newKeySet();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int peakListeners;
    private volatile boolean onAir = true;

    Radio(Path audioDir, int bitrate, int maxListeners) throws IOException {
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        File[] files = audioDir.toFile().listFiles((dir, name) -> name.endsWith(".mp3"));
        if (files == null || files.length == 0) {
            throw new IOException("no mp3 files in " + audioDir);
        }
        Arrays.sort(files);
        long total = 0;
        for (File file : files) {
            byte[] data = Files.readAllBytes(file.toPath());
            int tagLength = tagLength(data);
            String title = tagLength > 0 ? title(data, tagLength) : null;
            titles.add(title != null ? title : file.getName().substring(0, file.getName().length() - 4));
            sounds.add(Arrays.copyOfRange(data, tagLength, data.length));
            total += data.length - tagLength;
        }
        playlistBytes = total;
    }

    /** Bytes aired since the radio started, at the stream's bitrate. */
    private long position() {
        return (System.currentTimeMillis() - startMillis) * bitrate / 8;
    }

    /** Index of the file that holds byte {@code position} of the endless playlist. */
    private int fileAt(long position) {
        long offset = position % playlistBytes;
        int index = 0;
        while (offset >= sounds.get(index).length) {
            offset -= sounds.get(index++).length;
        }
        return index;
    }

    /** Where the file starts in one round of the playlist. */
    private long fileStart(int index) {
        long start = 0;
        for (int i = 0; i < index; i++) {
            start += sounds.get(i).length;
        }
        return start;
    }

    /** Sends the live audio to this listener for as long as it reads and the radio is on air. */
    void stream(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "audio/mpeg");
        headers.set("icy-name", "Stub Radio");
        headers.set("icy-br", String.valueOf(bitrate));
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            listeners.add(exchange);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                + exchange.getRequestHeaders().getFirst("User-Agent"));
        try (OutputStream out = exchange.getResponseBody()) {
            // start with the file on air from its first frame: a burst that fills the player's buffer
            long sent = position();
            sent -= sent % playlistBytes - fileStart(fileAt(sent));
            while (onAir) {
                long now = position();
                while (sent < now) {
                    int index = fileAt(sent);
                    long offset = sent % playlistBytes - fileStart(index);
                    byte[] sound = sounds.get(index);
                    int count = (int) Math.min(sound.length - offset, now - sent);
                    out.write(sound, (int) offset, count);
                    sent += count;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            listeners.remove(exchange);
        }
    }

    /** The body of the SHOUTcast v1 page 7.html. */
    String status() {
        int peak;
        synchronized (this) {
            peak = peakListeners;
        }
        return "<html><body>" + listeners.size() + "," + (onAir ? 1 : 0) + "," + peak + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + titles.get(fileAt(position())) + "</body></html>";
    }

    void stop() {
        onAir = false;
    }

    /** Length of the ID3v2 tag at the start of the file, 0 if it has none. */
    private static int tagLength(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        return 10 + synchsafe(data, 6) + ((data[5] & 0x10) != 0 ? 10 : 0);
    }

    /** The TIT2 frame of an ID3v2.3 or v2.4 tag, or null. */
    private static String title(byte[] data, int end) {
        int version = data[3];
        int pos = 10;
        while (pos + 10 <= end && data[pos] != 0) {
            String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? synchsafe(data, pos + 4)
                    : (data[pos + 4] & 0xff) << 24 | (data[pos + 5] & 0xff) << 16 | (data[pos + 6] & 0xff) << 8 | data[pos + 7] & 0xff;
            if (id.equals("TIT2") && size > 1 && data[pos + 10] >= 0 && data[pos + 10] < ID3_CHARSETS.length) {
                String text = new String(data, pos + 11, size - 1, ID3_CHARSETS[data[pos + 10]]);
                int nul = text.indexOf('\0');
                return nul >= 0 ? text.substring(0, nul) : text;
            }
            pos += 10 + size;
        }
        return null;
    }

    private static int synchsafe(byte[] data, int pos) {
        return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7 | data[pos + 3] & 0x7f;
    }
}
