package com.galberia.onerefoisimenes;

import android.os.Handler;
import android.os.Looper;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * Reads the audio properties of a cached mp3 file off the main thread and hands the result to a
 * {@link ResultListener} on the main thread.
 */
final class TrackResultFetcher {
    /**
     * Hears the result of a fetch, on the main thread.
     */
    interface ResultListener {
        void onResult(TrackResult result);

        /**
         * @param code -1 for an IO error or no cached file, -2 for an unsupported tag, -3 for
         *             data that is not MP3
         */
        void onError(String message, int code);
    }

    private final String path;
    private final ResultListener listener;
    /**
     * Bound to the main looper, so both listener methods always run on the main thread, whatever
     * thread posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param path the cached file, or null when the track has none
     */
    TrackResultFetcher(final String path, final ResultListener listener) {
        this.path = path;
        this.listener = listener;
    }

    /**
     * Starts reading on a new thread.
     */
    void fetch() {
        // Each call starts its own thread, so two fetches run side by side and may finish in
        // either order.
        new Thread(this::read).start();
    }

    private void read() {
        // A track with no cached file shares code -1 with IO errors; only the message tells them
        // apart.
        if (path == null) {
            postError("No cached file", -1);
            return;
        }
        try {
            final Mp3File file = new Mp3File(path);
            final TrackResult result = new TrackResult(file.getLengthInSeconds(), file.getBitrate(), file.getSampleRate());
            handler.post(() -> listener.onResult(result));
        } catch (final IOException e) {
            postError(e.getMessage(), -1);
        } catch (final UnsupportedTagException e) {
            postError(e.getMessage(), -2);
        } catch (final InvalidDataException e) {
            postError(e.getMessage(), -3);
        }
    }

    private void postError(final String message, final int code) {
        handler.post(() -> listener.onError(message, code));
    }
}
