/*
 * Queues download requests from start intents and runs them one at a time on a single worker
 * thread, while CANCEL intents are handled on the main thread against the same shared list. Each
 * download streams into a ".part" file next to TO_PATH and is renamed only when complete. Every
 * outcome (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) goes out through broadcast(). The
 * downloads list, locked on itself, is shared by onStartCommand, cancel and the worker, and the
 * service stops itself once that list is empty.
 */
package com.zenririo.aluthsongslk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads one file at a time on its own worker thread. Unlike an IntentService it takes every
 * start on the main thread at once, so a CANCEL reaches a download that is queued or running. A file
 * is written to "TO_PATH.part" and renamed when complete. Results go out as local broadcasts that
 * carry FROM_URI and the request's AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends Service {
    /**
     * Each result name is appended to this prefix, so a progress action reads
     * "...broadcast.PROGRESS".
     */
    private static final String BROADCAST = "com.zenririo.aluthsongslk.FileDownloader.broadcast.";
    private static final String CANCEL_ACTION = "com.zenririo.aluthsongslk.FileDownloader.action.CANCEL";
    private static final String CACHE_FILENAME = "com.zenririo.aluthsongslk.extra.AUDIO_CACHE_FILENAME";
    /**
     * PROGRESS is sent at most this often.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * A single thread, so downloads run strictly in the order they were submitted.
     */
    private ExecutorService worker;
    private LocalBroadcastManager broadcastManager;
    /**
     * Downloads queued or running, in order. Touched by the main and the worker thread.
     */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * stopSelf(int) stops only when given the most recent start id, so a start arriving just after
     * the list emptied keeps the service alive.
     */
    private int lastStartId;

    private class Download implements Runnable {
        final Intent request;
        final String fromUri;
        /**
         * volatile because cancel() and onDestroy() set it on the main thread while the worker's
         * read loop reads it without the lock.
         */
        volatile boolean cancelled;
        /**
         * Written under the lock in run() and read under it in cancel(), which only drops
         * downloads that have not started.
         */
        boolean started;
        /**
         * Assigned inside onStartCommand's lock, so cancel(), which takes the same lock, always
         * sees it set.
         */
        Future<?> future;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(AudioCacheService.FromUri);
        }

        @Override
        public void run() {
            try {
                // Sharing the lock with cancel() means a download is either dropped by cancel() or
                // marked started, never both.
                synchronized (downloads) {
                    // A download cancelled while queued was already reported by cancel().
                    if (cancelled) {
                        return;
                    }
                    started = true;
                }
                download(this);
            } finally {
                // Runs on early returns and exceptions too, so the entry always leaves the list
                // and the service can stop.
                finished(this);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL intent adds nothing below, but its start id is still recorded, and stopIfIdle()
        // may then stop the service.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancel(intent.getStringExtra(AudioCacheService.FromUri));
        }
        synchronized (downloads) {
            lastStartId = startId;
            if (intent != null && !CANCEL_ACTION.equals(intent.getAction())) {
                Download download = new Download(intent);
                downloads.add(download);
                // Submitted while holding the lock; a worker that enters run() at once blocks
                // there until future is set.
                download.future = worker.submit(download);
            }
        }
        stopIfIdle();
        // After the process is killed the service is not recreated with a null intent, so any
        // downloads in flight are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (downloads) {
            for (Download download : downloads) {
                // A running download stops at its next read, and each queued one returns at its
                // cancelled check when the executor reaches it.
                download.cancelled = true;
            }
        }
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A queued download is dropped at once. A running one stops at its next read and reports
     * CANCELLED itself.
     */
    private void cancel(String fromUri) {
        List<Download> dropped = new ArrayList<>();
        synchronized (downloads) {
            for (Download download : downloads) {
                // Every entry with this URI matches, so duplicates are all cancelled.
                if (download.fromUri != null && download.fromUri.equals(fromUri)) {
                    download.cancelled = true;
                    if (!download.started) {
                        // No interrupt is needed; even if the worker is already waiting for the
                        // lock in run(), the cancelled flag makes it return without reporting.
                        download.future.cancel(false);
                        dropped.add(download);
                    }
                }
            }
            downloads.removeAll(dropped);
        }
        for (Download download : dropped) {
            // Sent after the lock is released.
            broadcast("CANCELLED", download.request, null);
        }
    }

    private void finished(Download download) {
        synchronized (downloads) {
            downloads.remove(download);
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        synchronized (downloads) {
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    private void download(Download download) {
        Intent request = download.request;
        String toPath = request.getStringExtra(AudioCacheService.ToPath);
        Intent downloading = new Intent();
        downloading.putExtra(AudioCacheService.ToPath, toPath);
        broadcast("DOWNLOADING", request, downloading);

        // Partial data never sits at TO_PATH, so a file there is always a complete download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.fromUri).openConnection();
            connection.setInstanceFollowRedirects(true);
            String accept = request.getStringExtra("com.zenririo.aluthsongslk.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Anything outside 2xx becomes an IOException and is reported as ERROR by the catch
            // below.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + download.fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> badTypes = request.getStringArrayListExtra("com.zenririo.aluthsongslk.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && badTypes != null) {
                for (String badType : badTypes) {
                    // The content type is lower-cased and matched by prefix, so "audio/mpeg;
                    // charset=x" matches an "audio/mpeg" entry; list entries must be lower case to
                    // match.
                    if (contentType.toLowerCase().startsWith(badType)) {
                        throw new IOException("Unacceptable content type " + contentType + " " + download.fromUri);
                    }
                }
            }
            // getContentLength() returns -1 when the server gives no length, so a total of 0 means
            // unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk send a PROGRESS right away.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!download.cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // With chunks arriving every 100 ms, about every fifth one sends a PROGRESS.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(request, toPath, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (download.cancelled) {
                part.delete();
                broadcast("CANCELLED", request, null);
                return;
            }
            // A last PROGRESS after the loop, so receivers see the final byte count even if the
            // throttle skipped it.
            broadcastProgress(request, toPath, done, total);
            File file = new File(toPath);
            // Removes any older file so renameTo can put the new one in its place.
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException("Unable to rename " + part);
            }
            Intent downloaded = new Intent();
            // DOWNLOADED carries every extra of the original request.
            downloaded.putExtras(request);
            broadcast("DOWNLOADED", request, downloaded);
        } catch (IOException e) {
            // Also covers a failed rename, so no ".part" file is left behind.
            part.delete();
            Intent error = new Intent();
            error.putExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", request, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, String toPath, long done, long total) {
        Intent progress = new Intent();
        progress.putExtra(AudioCacheService.ToPath, toPath);
        progress.putExtra("com.zenririo.aluthsongslk.extra.PROGRESS_BYTES", done);
        progress.putExtra("com.zenririo.aluthsongslk.extra.TOTAL_BYTES", total);
        broadcast("PROGRESS", request, progress);
    }

    private void broadcast(String result, Intent request, Intent extras) {
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        // Put after the extras, so these two keys always come from the request.
        broadcastIntent.putExtra(AudioCacheService.FromUri, request.getStringExtra(AudioCacheService.FromUri));
        broadcastIntent.putExtra(CACHE_FILENAME, request.getStringExtra(CACHE_FILENAME));
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
