package com.zenririo.aluthsongslk;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Base of the track info tasks: StreamInfoTask (a live stream's status), AssetInfoTask and
 * HttpMetadataTask (a file's tags). A screen keeps the running one so it can cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    /**
     * Reads the tags of an mp3 from its bytes: the ID3v2.3 or 2.4 tag at its start (TIT2, TPE1,
     * TALB, TYER or TDRC, TCON) or, when it has none of these, the ID3v1 tag in its last 128
     * bytes. Returns null when the file has neither.
     */
    static TrackInfo readTags(final InputStream in) throws IOException {
        byte[] head = readFully(in, 10);
        byte[] tag = new byte[0];
        if (head.length == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            tag = readFully(in, syncsafe(head, 6));
            TrackInfo info = readId3v2(head[3], head[5], tag);
            if (info != null)
                return info;
        }
        return readId3v1(lastBytes(in, 128, head, tag));
    }

    private static TrackInfo readId3v2(final int version, final int flags, byte[] tag) {
        if (version != 3 && version != 4)
            return null;
        // In v2.3 unsynchronisation applies to the whole tag, in v2.4 to each frame.
        if (version == 3 && (flags & 0x80) != 0)
            tag = resync(tag, 0, tag.length);
        int pos = 0;
        if ((flags & 0x40) != 0)
            pos = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
        String title = "", artist = "", album = "", year = "";
        boolean found = false;
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, LATIN_1);
            int size = version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
            int format = tag[pos + 9];
            int start = pos + 10;
            int end = start + size;
            if (size < 0 || end > tag.length)
                break;
            pos = end;
            if (version == 3) {
                // compressed or encrypted frames are skipped; a group id byte comes first
                if ((format & 0xc0) != 0)
                    continue;
                if ((format & 0x20) != 0)
                    start++;
            } else {
                if ((format & 0x0c) != 0)
                    continue;
                if ((format & 0x40) != 0)
                    start++;
                if ((format & 0x01) != 0)
                    start += 4;
            }
            if (start >= end || id.charAt(0) != 'T')
                continue;
            byte[] data = version == 4 && ((flags & 0x80) != 0 || (format & 0x02) != 0)
                    ? resync(tag, start, end) : Arrays.copyOfRange(tag, start, end);
            String text = text(data);
            if ("TIT2".equals(id)) {
                title = text;
            } else if ("TPE1".equals(id)) {
                artist = text;
            } else if ("TALB".equals(id)) {
                album = text;
            } else if ("TYER".equals(id)) {
                year = text;
            } else if ("TDRC".equals(id)) {
                // a timestamp such as 2004-05-12: its year
                year = text.length() > 4 ? text.substring(0, 4) : text;
            } else {
                continue;
            }
            found = true;
        }
        return found ? new TrackInfo(title, artist, album, year) : null;
    }

    private static TrackInfo readId3v1(final byte[] tail) {
        if (tail.length < 128 || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G')
            return null;
        return new TrackInfo(latin1(tail, 3, 30), latin1(tail, 33, 30), latin1(tail, 63, 30),
                latin1(tail, 93, 4));
    }

    /** A text frame's first string, in its encoding: 0 ISO-8859-1, 1 UTF-16, 2 UTF-16BE, 3 UTF-8. */
    private static String text(final byte[] data) {
        String charset;
        switch (data[0]) {
            case 1: charset = "UTF-16"; break;
            case 2: charset = "UTF-16BE"; break;
            case 3: charset = "UTF-8"; break;
            default: charset = "ISO-8859-1";
        }
        String s = new String(data, 1, data.length - 1, Charset.forName(charset));
        int nul = s.indexOf('\0');
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    private static String latin1(final byte[] b, final int off, final int len) {
        String s = new String(b, off, len, LATIN_1);
        int nul = s.indexOf('\0');
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    /** Undoes unsynchronisation: a 0x00 following 0xFF is dropped. */
    private static byte[] resync(final byte[] b, final int from, final int to) {
        byte[] out = new byte[to - from];
        int n = 0;
        for (int i = from; i < to; i++) {
            out[n++] = b[i];
            if (b[i] == (byte) 0xff && i + 1 < to && b[i + 1] == 0)
                i++;
        }
        return Arrays.copyOf(out, n);
    }

    private static int syncsafe(final byte[] b, final int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    private static int int32(final byte[] b, final int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    /** Up to n bytes; fewer at the end of the stream. */
    private static byte[] readFully(final InputStream in, final int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        int r;
        while (got < n && (r = in.read(b, got, n - got)) != -1)
            got += r;
        return got == n ? b : Arrays.copyOf(b, got);
    }

    /** The last n bytes of the bytes already read (head, then tag) followed by the rest of in. */
    private static byte[] lastBytes(final InputStream in, final int n, final byte[] head, final byte[] tag)
            throws IOException {
        byte[] ring = new byte[n];
        long total = 0;
        for (byte b : head)
            ring[(int) (total++ % n)] = b;
        for (byte b : tag)
            ring[(int) (total++ % n)] = b;
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) != -1)
            for (int i = 0; i < r; i++)
                ring[(int) (total++ % n)] = buf[i];
        int len = (int) Math.min(total, n);
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++)
            out[i] = ring[(int) ((total - len + i) % n)];
        return out;
    }
}
