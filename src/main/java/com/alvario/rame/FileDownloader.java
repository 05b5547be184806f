/*
 * Runs downloads one at a time on the IntentService worker thread, while onStartCommand on the
 * main thread tracks them in shared static records: URIs queued, the URI running and URIs asked to
 * cancel. A request joins queued when it arrives, moves to running when the worker takes it, and
 * leaves running and cancelled when it ends, whatever the outcome. Data goes to TO_PATH plus
 * ".part" and is renamed to TO_PATH only after a full read. Cancellation is checked before
 * connecting and between buffer reads.
 */
package com.alvario.rame;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request after another, sending ACCEPT_HEADER; an answer
 * of one of UNACCEPTABLE_MIME_TYPES is an error. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's extras.
 * The CANCEL action (FROM_URI) stops that download, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.alvario.rame.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.alvario.rame.extra.";

    /**
     * Concurrent sets and a volatile field, because the main thread writes them while the worker
     * reads and removes.
     */
    private static final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static volatile String running;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // Only a queued or running URI can be stopped by the worker; a CANCEL for a finished
            // download gets an immediate CANCELLED instead.
            if (fromUri != null && (queued.contains(fromUri) || fromUri.equals(running))) {
                cancelled.add(fromUri);
            } else {
                // nothing to stop: the item still leaves QUEUED / DOWNLOADING
                send(new Intent(broadcast("CANCELLED")).putExtras(intent));
            }
        } else if (fromUri != null) {
            // Two requests for the same URI share one entry, which the first to run removes.
            queued.add(fromUri);
        }
        // a CANCEL goes through the queue too, so the service stops when the queue is done
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Cancel intents and requests without FROM_URI do no work here.
        if (CANCEL.equals(intent.getAction()) || fromUri == null) {
            return;
        }
        running = fromUri; // before leaving the queue, so a cancel always finds it
        queued.remove(fromUri);
        // Stays CANCELLED when download returns false.
        Intent result = new Intent(broadcast("CANCELLED"));
        File part = null;
        try {
            // A missing TO_PATH makes new File throw, and the request ends as ERROR.
            File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
            part = new File(to.getPath() + ".part");
            if (download(intent, fromUri, part)) {
                if (!part.renameTo(to)) {
                    throw new IOException(getString(R.string.download_unable_to_save, to.getPath()));
                }
                result.setAction(broadcast("DOWNLOADED"));
            }
        } catch (Exception e) {
            result.setAction(broadcast("ERROR")).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
        } finally {
            running = null;
            // Cleared whatever the outcome, so a later request for the same URI is not taken as
            // cancelled.
            cancelled.remove(fromUri);
            if (part != null) {
                // Removes what a failed or cancelled download left; after a successful rename the
                // part file no longer exists.
                part.delete();
            }
        }
        send(result.putExtras(intent));
    }

    // fetches fromUri into part; false when cancelled
    private boolean download(Intent request, String fromUri, File part) throws IOException {
        if (cancelled.contains(fromUri)) {
            return false;
        }
        send(new Intent(broadcast("DOWNLOADING")).putExtras(request));
        HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                c.setRequestProperty("Accept", accept);
            }
            int code = c.getResponseCode();
            // Any status outside 200..299 fails: 404 / 100 = 4.
            if (code / 100 != 2) {
                throw new IOException(getString(R.string.download_http_error, code));
            }
            String type = c.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ";" is compared, lowercased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg".
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(getString(R.string.download_not_audio, type));
            }
            // An unknown length (-1) gives total 0; shown starts at 0, so the first chunk almost
            // always sends progress.
            long total = Math.max(0, c.getContentLength()), done = 0, shown = 0;
            part.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Returning here closes both streams and disconnects; the caller deletes the
                    // part file.
                    if (cancelled.contains(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (SystemClock.uptimeMillis() - shown >= 500) {
                        shown = SystemClock.uptimeMillis();
                        send(progress(request, done, total));
                    }
                }
            }
            // A last report after the loop, so receivers see the full count even when the final
            // chunk fell inside the 500 ms gap.
            send(progress(request, done, total));
            return true;
        } finally {
            c.disconnect();
        }
    }

    private static Intent progress(Intent request, long done, long total) {
        return new Intent(broadcast("PROGRESS")).putExtras(request)
                .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
    }

    private static String broadcast(String name) {
        return "com.alvario.rame.FileDownloader.broadcast." + name;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
