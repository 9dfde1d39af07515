/*
 * Runs download jobs one after another on a single worker thread and reports each stage through
 * local broadcasts. The main thread records every job's url in pendingUrls before queuing it, and
 * a CANCEL marks that url in cancelledUrls. The worker checks that mark before it connects and
 * after each read. When a job ends, the worker drops its url and posts stopIfIdle back to the main
 * thread, which stops the service once no job is left.
 */
package com.mivorio.dev883951.app1030207;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one job at a time on a worker thread, and broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 * Every broadcast carries the job's own extras (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT,
 * AUDIO_CACHE_FILENAME, TIMESTAMP...). The action CANCEL (FROM_URI) is taken on the main thread,
 * so it reaches a job that is running or waiting.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.mivorio.dev883951.app1030207.extra.";

    /**
     * A single thread keeps the jobs in the order they were started, so a second job waits until
     * the first one has finished.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Urls of the jobs queued or running; a CANCEL only counts for one of these. */
    private final List<String> pendingUrls = new ArrayList<String>();
    /**
     * Synchronized because the main thread adds marks while the worker reads them inside the copy
     * loop.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * stopSelf(int) stops the service only if this is still the latest start id, so a job started
     * after the check keeps the service running.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.mivorio.dev883951.app1030207.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            synchronized (pendingUrls) {
                // A CANCEL for a url that is neither queued nor running is ignored, so it cannot
                // cancel a later job for the same url.
                if (pendingUrls.contains(url)) {
                    cancelledUrls.add(url);
                }
            }
            // When nothing is pending, the CANCEL request on its own would otherwise keep the
            // service alive.
            stopIfIdle();
        } else {
            synchronized (pendingUrls) {
                // The same url can be queued twice; each job adds its own entry.
                pendingUrls.add(url);
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, url);
                    synchronized (pendingUrls) {
                        // remove drops one entry only. The cancel mark stays while another job for
                        // the url is still waiting. Example: two jobs for one url and one CANCEL;
                        // the first job removes its entry, one is left, the mark is kept, and the
                        // second job is cancelled too.
                        pendingUrls.remove(url);
                        if (!pendingUrls.contains(url)) {
                            cancelledUrls.remove(url);
                        }
                    }
                    // Posted so that stopIfIdle runs on the main thread, in step with
                    // onStartCommand, which writes lastStartId.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopIfIdle();
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        synchronized (pendingUrls) {
            if (pendingUrls.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void download(Intent job, String url) {
        // A job cancelled while it waited sends CANCELLED without opening a connection or touching
        // the file.
        if (cancelledUrls.contains(url)) {
            broadcast(job, "CANCELLED");
            return;
        }
        broadcast(job, "DOWNLOADING");
        File file = new File(job.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file is refused before any connection unless OVERWRITE is set.
        if (file.exists() && !job.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(job, "File exists: " + file.getPath());
            return;
        }
        HttpURLConnection connection = null;
        // Set only once the output file is about to be opened, so an error before that never
        // deletes a file that was already there.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = job.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(job, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The media type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String type = connection.getContentType();
            ArrayList<String> refused = job.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the server's type is lowercased, so the entries of the refused list must
            // already be lowercase to match.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(job, "Unacceptable content type: " + type);
                return;
            }
            // an unknown length (-1) is sent as 0, which the notification shows as a bar with no maximum
            long total = Math.max(0, connection.getContentLength());
            long bytes = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            writing = true;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel seen after a read drops that chunk unwritten.
                    if (cancelledUrls.contains(url)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // at most two progress reports a second
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends a report.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = newBroadcast(job, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because a cancel can arrive after the last read, when the loop has
            // already ended.
            if (cancelled || cancelledUrls.contains(url)) {
                file.delete();
                broadcast(job, "CANCELLED");
            } else {
                broadcast(job, "DOWNLOADED");
            }
        } catch (IOException e) {
            // a partly written file is not left behind
            if (writing) {
                file.delete();
            }
            broadcastError(job, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns after an HTTP error or a refused
                // type.
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(Intent job, String name) {
        Intent intent = new Intent("com.mivorio.dev883951.app1030207.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The job's extras are copied so receivers can tell which download a broadcast belongs to.
        intent.putExtras(job);
        return intent;
    }

    private void broadcast(Intent job, String name) {
        broadcastManager.sendBroadcast(newBroadcast(job, name));
    }

    private void broadcastError(Intent job, String message) {
        Intent intent = newBroadcast(job, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
