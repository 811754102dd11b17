package com.garvevik.racecar;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. A CANCEL intent stops the downloads of its uri that were started before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.garvevik.racecar.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.garvevik.racecar.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.garvevik.racecar.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.garvevik.racecar.extra.TIMESTAMP";

    /**
     * Minimum time between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uri to the timestamp of its latest cancel. Written on the main thread, read by the copy loop.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel reaches a download that is already running. The intent
     * is still passed on and is ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here on the main thread so a running copy loop sees it. A cancel without a
        // timestamp uses now, which covers every request of that uri made before it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // Queues the intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request is cancelled when its timestamp is at or before the latest cancel of its uri,
        // so a request made after the cancel runs normally.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents arrive here as well and were already handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without a timestamp counts as 0, so any recorded cancel of its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(intent.getStringExtra("com.garvevik.racecar.extra.TO_PATH"));
        // Sent before the cancel check, so a cancelled request still broadcasts DOWNLOADING and
        // then CANCELLED.
        broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));

        // Checked before connecting, so a request cancelled while queued opens no connection and
        // creates no file.
        boolean cancelled = isCancelled(fromUri, timestamp);
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.garvevik.racecar.extra.ACCEPT_HEADER"));
                // An HTTP error status makes getInputStream throw, which is reported as ERROR.
                try (InputStream in = connection.getInputStream()) {
                    String type = connection.getContentType();
                    ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                        "com.garvevik.racecar.extra.UNACCEPTABLE_MIME_TYPES");
                    // "text/html; charset=utf-8" is compared as "text/html"
                    if (type != null && unacceptable != null && unacceptable.contains(
                            type.split(";")[0].trim().toLowerCase(Locale.US))) {
                        // The response is refused before copy runs, so no file is created or
                        // written.
                        errorMessage = getString(R.string.error_unacceptable_mime_type, type);
                    } else {
                        // The content length is -1 when the server does not send it, so
                        // TOTAL_BYTES can be -1.
                        cancelled = copy(intent, in, file, connection.getContentLengthLong(),
                            fromUri, timestamp);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from copy has already deleted its partial file.
            errorMessage = getString(R.string.error_download_failed, fromUri);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Intent broadcastIntent;
        // Exactly one outcome is broadcast per request, and an error takes precedence over a
        // cancel.
        if (errorMessage != null) {
            broadcastIntent = result(intent, "ERROR");
            broadcastIntent.putExtra("com.garvevik.racecar.extra.ERROR_MESSAGE", errorMessage);
        } else {
            broadcastIntent = result(intent, cancelled ? "CANCELLED" : "DOWNLOADED");
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Copies the response into the file, broadcasting PROGRESS. Returns true when the download
     * was cancelled; a cancelled or failed copy deletes its partial file.
     */
    private boolean copy(Intent intent, InputStream in, File file, long totalBytes,
                         String fromUri, long timestamp) throws IOException {
        boolean cancelled = false;
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long lastReport = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked once per read of up to 8 KB, so a cancel takes effect at the next chunk;
                // the chunk just read is not written.
                if (isCancelled(fromUri, timestamp)) {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                // Uses the uptime clock, so changes to the wall clock neither stall nor flood the
                // reports.
                long now = SystemClock.uptimeMillis();
                // At most one PROGRESS every 500 ms, so the last bytes may never be reported
                // before DOWNLOADED.
                if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                    lastReport = now;
                    Intent progressIntent = result(intent, "PROGRESS");
                    progressIntent.putExtra("com.garvevik.racecar.extra.PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra("com.garvevik.racecar.extra.TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
        } catch (IOException e) {
            // A failed read or write removes the partial file before the error is rethrown.
            file.delete();
            throw e;
        }
        // Deleted only after the stream is closed.
        if (cancelled) {
            file.delete();
        }
        return cancelled;
    }

    /**
     * A broadcast of the given event carrying the request's extras (FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
     */
    private Intent result(Intent request, String event) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, its timestamp included, onto the broadcast.
        intent.putExtras(request);
        return intent;
    }
}
