/*
 * Each download request runs on the IntentService worker thread, while cancels are taken at once
 * on the main thread and recorded in cancelTimes, the only state both threads share.
 * onHandleIntent checks for a cancel, skips an existing file unless OVERWRITE is set, connects,
 * and checks the status and content type. It then hands the body to copy, which writes it with
 * throttled progress and checks for a cancel after each chunk. The outcome becomes one final
 * broadcast. result and downloaded build each broadcast from the request's own extras, so
 * listeners can match it to their request.
 */
package com.galberia.onerefoisimenes;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and reports through local
 * broadcasts "com.galberia.onerefoisimenes.FileDownloader.broadcast." DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. No partial
 * file stays after an error or a cancel.
 */
public class FileDownloader extends IntentService {

    /**
     * Sent with FROM_URI and an optional TIMESTAMP; onStartCommand records it against that URI.
     */
    static final String ACTION_CANCEL =
        "com.galberia.onerefoisimenes.FileDownloader.action.CANCEL";
    private static final String BROADCAST =
        "com.galberia.onerefoisimenes.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.galberia.onerefoisimenes.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.galberia.onerefoisimenes.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.galberia.onerefoisimenes.extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY = "com.galberia.onerefoisimenes.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT =
        "com.galberia.onerefoisimenes.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.galberia.onerefoisimenes.extra.AUDIO_CACHE_FILENAME";

    /** Least time between two PROGRESS broadcasts of one download. */
    private static final long PROGRESS_INTERVAL_NANOS = 500000000L;

    /**
     * Time of the latest cancel per URI. Written by onStartCommand on the main thread and read by
     * the worker thread: a download of that URI whose TIMESTAMP is not newer stops or is skipped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {

        // This name is given to the worker thread that runs onHandleIntent, one intent after
        // another.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel acts here on the main thread, since the queue would hand it over only after the
        // running download. It still goes to super, so the service stops once its queue is done;
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel covers every request of that URI stamped at or before it. With a cancel at 1500,
     * requests stamped 1000 or 1500 stop, and one stamped 2000 runs.
     */
    private boolean isCancelled(String uri, long timestamp) {

        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));

        // Checked before any connection is opened, so a request still queued when its cancel
        // arrives ends as CANCELLED without network traffic.
        if (isCancelled(uri, timestamp)) {
            broadcaster.sendBroadcast(result(intent, "CANCELLED"));
            return;
        }

        // Without OVERWRITE, an existing file is taken as already downloaded and reported as
        // DOWNLOADED, with its autoplay extras included.
        if (!intent.getBooleanExtra("com.galberia.onerefoisimenes.extra.OVERWRITE", false) &&
            file.exists()) {
            broadcaster.sendBroadcast(downloaded(intent));
            return;
        }

        broadcaster.sendBroadcast(result(intent, "DOWNLOADING"));

        String error = null;
        boolean complete = false;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();

            String accept =
                intent.getStringExtra("com.galberia.onerefoisimenes.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            String type = connection.getContentType();
            List<String> badTypes = intent.getStringArrayListExtra(
                "com.galberia.onerefoisimenes.extra.UNACCEPTABLE_MIME_TYPES");

            // Only 2xx statuses pass. The content type is cut at the first semicolon, trimmed and
            // lowercased before the lookup, so "Audio/MPEG; charset=x" is looked up as
            // "audio/mpeg", and list entries must be lowercase to match.
            if (code < 200 || code >= 300)
                error = "HTTP " + code + " " + connection.getResponseMessage();
            else if (type != null && badTypes != null && badTypes.contains(
                type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                error = "Unacceptable content type " + type;
            else
                complete = copy(connection, file, intent, uri, timestamp);
        } catch (IOException ex) {
            // A failed connect, read or write ends here and becomes an ERROR broadcast carrying
            // the exception text.
            error = ex.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        if (complete) {
            broadcaster.sendBroadcast(downloaded(intent));
        } else {
            // Reached on an HTTP or type error, an IOException, or a cancel inside copy, and the
            // target file is removed in each case. A null error means copy stopped for a cancel.
            file.delete();
            if (error != null)
                broadcaster.sendBroadcast(result(intent, "ERROR").putExtra(
                    "com.galberia.onerefoisimenes.extra.ERROR_MESSAGE", error));
            else
                broadcaster.sendBroadcast(result(intent, "CANCELLED"));
        }
    }

    /**
     * Copies the response body to file with PROGRESS broadcasts. False when cancelled midway.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent intent, String uri,
        long timestamp) throws IOException {

        // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        // Starting one interval back makes the first chunk send a PROGRESS at once.
        long lastProgress = System.nanoTime() - PROGRESS_INTERVAL_NANOS;
        byte[] buffer = new byte[8192];
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);

        try {
            int count;
            while ((count = in.read(buffer)) > 0) {
                // Checked after each read and before its write, so a cancel drops that chunk and
                // copy returns false. The finally block still closes both streams.
                if (isCancelled(uri, timestamp))
                    return false;

                out.write(buffer, 0, count);
                done += count;

                // The first chunk reports at once. A chunk 0.3 s later is skipped, and one 0.6 s
                // after the first reports again.
                if (System.nanoTime() - lastProgress >= PROGRESS_INTERVAL_NANOS) {
                    lastProgress = System.nanoTime();
                    broadcaster.sendBroadcast(result(intent, "PROGRESS")
                        .putExtra("com.galberia.onerefoisimenes.extra.PROGRESS_BYTES", done)
                        .putExtra("com.galberia.onerefoisimenes.extra.TOTAL_BYTES", total));
                }
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    /** A broadcast BROADCAST + what naming the request's URI, path and cache file. */
    private static Intent result(Intent request, String what) {

        // The action is BROADCAST plus what, for example the prefix followed by PROGRESS.
        // FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME are copied from the request so receivers can
        // tell which download it is.
        return new Intent(BROADCAST + what)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI))
            .putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH))
            .putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    }

    private static Intent downloaded(Intent request) {

        // AUTOPLAY defaults to false, and AUTOPLAY_INTENT is copied only when the request carries
        // one.
        Parcelable autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        Intent intent = result(request, "DOWNLOADED")
            .putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (autoPlayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        return intent;
    }
}
