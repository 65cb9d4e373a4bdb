/*
 * Runs queued download requests one at a time on the IntentService worker thread, while cancel
 * requests are taken on the main thread in onStartCommand and recorded in cancelTimes, the map
 * both threads share. onHandleIntent checks that map before connecting and after every chunk it
 * writes, so a cancel can stop a running download, which then reports CANCELLED, DOWNLOADED or
 * ERROR.
 */
package com.cynelor.lagugeishaoffline;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other. Each broadcast carries the
 * request's extras as received (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT among them).
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.example.lagugeishaoffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    // the time of the latest cancel of each uri; a download asked for before it stops
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel reaches the download that is running
        // instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // A cancel without its own TIMESTAMP counts from now; a later cancel of the same uri
            // overwrites the earlier time.
            if (fromUri != null) { cancelTimes.put(fromUri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis())); }
        }
        // The cancel intent is queued too; onHandleIntent drops it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when it was made no later than the latest cancel of its uri: one
     * stamped 1000 is stopped by a cancel at 1500, one stamped 2000 is not. A request without
     * TIMESTAMP reads 0 and so is stopped by any recorded cancel.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * The action becomes PREFIX + "FileDownloader.broadcast." + name; with CATEGORY_DEFAULT added,
     * a receiver's filter must list that category to match.
     */
    private void broadcast(Intent result, String name) {
        result.setAction(PREFIX + "FileDownloader.broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a download has no action; CANCEL is handled in onStartCommand
        if (intent == null || intent.getAction() != null) { return; }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        // A cancel that arrived while this request waited in the queue skips the network and goes
        // straight to CANCELLED.
        boolean cancelled = isCancelled(fromUri, timestamp);
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                broadcast(new Intent().putExtras(intent), "DOWNLOADING");
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Any status but 200, such as 404 or a 206 partial response, becomes ERROR with
                // the code and message.
                if (code != HttpURLConnection.HTTP_OK) { throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage())); }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg", so list entries must be lower-case
                // without parameters.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException(getString(R.string.download_unacceptable_type, type));
                }
                long total = connection.getContentLengthLong();
                long bytes = 0;
                long progressTime = 0;
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // at most two PROGRESS broadcasts a second
                        if (System.currentTimeMillis() - progressTime >= 500) {
                            // progressTime starts at 0, so the first chunk is always reported;
                            // after that a chunk is reported only when 500 ms have passed.
                            progressTime = System.currentTimeMillis();
                            broadcast(new Intent().putExtras(intent).putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes).putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
                        }
                        // Rechecked after each chunk, so a cancel stops the copy within one more
                        // 8192-byte read.
                        cancelled = isCancelled(fromUri, timestamp);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                broadcast(new Intent().putExtras(intent), "CANCELLED");
            } else {
                broadcast(new Intent().putExtras(intent), "DOWNLOADED");
            }
        } catch (IOException e) {
            // a partly written file is no download
            file.delete();
            broadcast(new Intent().putExtras(intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
        } finally {
            // Releases the connection whatever the outcome; it stays null when the request was
            // cancelled before connecting.
            if (connection != null) { connection.disconnect(); }
        }
    }
}
