/*
 * Each request runs on the IntentService worker thread and writes to a .part file, which replaces
 * the target only after a complete read. DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR go
 * out as local broadcasts carrying the request's extras. Cancels do not wait in the queue:
 * onStartCommand records a cancel time per URL on the main thread, and the worker checks the
 * request's timestamp against it before, during and after the transfer.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after the other, and reports through local
 * broadcasts. A CANCEL intent with FROM_URI stops the downloads of that URI requested before it,
 * running or queued.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.peltanix.yelyelpramukaoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.peltanix.yelyelpramukaoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.peltanix.yelyelpramukaoffline.extra.";
    private static final String EXTRA_TIMESTAMP = EXTRA + "TIMESTAMP";

    /** The time of the last CANCEL for each URL: downloads requested up to then are cancelled. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording here, before queueing, lets the cancel reach a download that is already
        // running; the cancel intent itself is still queued and then ignored in onHandleIntent. A
        // later cancel of the same URL overwrites the earlier time, and entries are never removed.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Without a timestamp extra the cancel takes the current time, so every earlier
            // request of that URL counts as cancelled.
            if (url != null)
                cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A CANCEL has done its work in onStartCommand
        if (url == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File partFile = new File(toPath + ".part");
        // A request cancelled while it waited in the queue sends CANCELLED without opening a
        // connection.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Matching is a case-insensitive prefix, so an entry rejects every content type that
            // begins with it, parameters included.
            if (contentType != null && unacceptable != null)
                for (String type : unacceptable)
                    if (contentType.toLowerCase().startsWith(type.toLowerCase()))
                        throw new IOException("Unacceptable content type " + contentType);
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel stops the transfer within one read of
                    // up to 16384 bytes.
                    if (isCancelled(intent))
                        break;
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 500 ms. Because lastReport starts at 0, the
                    // first buffer always reports; a body read in three quick buffers gives that
                    // one report plus the final one after the loop.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            finally {
                // Closing in finally also runs when the loop breaks for a cancel or a read throws,
                // so the part file is closed before it is deleted.
                out.close();
                in.close();
            }
            // A break leaves the same condition true, so this catches both a cancel inside the
            // loop and one that arrived after the last read.
            if (isCancelled(intent)) {
                partFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // The final report always carries the full byte count, whatever the throttle skipped.
            broadcastProgress(intent, done, total);
            File toFile = new File(toPath);
            // Any earlier file at the target is removed before the rename; a failed rename becomes
            // an ERROR through the catch below.
            toFile.delete();
            if (!partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toPath);
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException | RuntimeException e) {
            // No half-written .part file is left. String.valueOf turns a null message into the
            // text "null", so the extra is always present.
            partFile.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static boolean isCancelled(Intent request) {
        // A request is cancelled when its timestamp is at or before the URL's cancel time, and a
        // request without one reads as 0. Example: a cancel at 2000 stops requests stamped 1500 or
        // 2000, but not 2500.
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver tell which request a broadcast belongs to by
        // URI, path and timestamp.
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = broadcastIntent(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
