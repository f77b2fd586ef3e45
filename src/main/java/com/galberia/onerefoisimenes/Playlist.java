package com.galberia.onerefoisimenes;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks, in order.
 */
public class Playlist {
    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /**
     * The reference is fixed, so a playlist's tracks are changed in place.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, an app-private file.
     * <p>
     * The file format, read and written only here, is UTF-8 text: the line {@link #HEADER}, one
     * line holding id, title, creator, info, annotation and image, then one line per track
     * holding title, description, path and track type. Fields are separated by tabs; in a field
     * a backslash, tab, newline and carriage return are written as {@code \\}, {@code \t},
     * {@code \n} and {@code \r}, and a null field as {@code \0}.
     */
    public static class PlaylistLoader {
        /**
         * Must be the file's first line; any other first line makes the file read as not a
         * playlist, so changing it makes files written before unreadable.
         */
        static final String HEADER = "com.galberia.onerefoisimenes.Playlist 1";

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Setting CANCELLED from another thread stops a running load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Last-modified time of the file read by {@link #load(Context, String)}, in ms.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader for saving the given playlist.
         */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app-private file of that name. A file that is not a playlist leaves the
         * loader failed; a cancel leaves it cancelled.
         *
         * @throws java.io.FileNotFoundException when the file is absent
         * @throws IOException                   on a read error
         */
        public void load(final Context context, final String filename) throws IOException {
            // Cleared first, so a failed or cancelled load never leaves an earlier result for
            // getPlaylist.
            this.state = LoaderState.RUNNING;
            this.playlist = null;
            // Stays FAILED unless read returns a playlist; an exception also leaves FAILED.
            LoaderState end = LoaderState.FAILED;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // File.lastModified gives 0 if the file is gone by now.
                this.timestamp = context.getFileStreamPath(filename).lastModified();
                this.playlist = read(in);
                if (this.playlist != null) {
                    end = LoaderState.DONE;
                }
            } finally {
                // Only a state still RUNNING is replaced, so a CANCELLED set by another thread
                // during the read is kept.
                if (this.state == LoaderState.RUNNING) {
                    this.state = end;
                }
            }
        }

        /**
         * The playlist read by {@link #load(Context, String)}, or null.
         */
        public Playlist getPlaylist(final Context context) {
            return this.playlist;
        }

        /**
         * Writes the playlist to the app-private file of that name, replacing it.
         */
        public void save(final Context context, final String filename) throws IOException {
            this.state = LoaderState.RUNNING;
            final StringBuilder text = new StringBuilder(HEADER).append('\n');
            // Example: id "a", title "My list" and the rest null give the line a, tab, My list,
            // then four tab-separated \0 fields.
            line(text, this.playlist.id, this.playlist.title, this.playlist.creator,
                    this.playlist.info, this.playlist.annotation, this.playlist.image);
            for (final AudioItem track : this.playlist.tracks) {
                line(text, track.title, track.description, track.path, track.trackType);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
                // DONE is set only after the whole text is written.
                this.state = LoaderState.DONE;
            } finally {
                if (this.state == LoaderState.RUNNING) {
                    this.state = LoaderState.FAILED;
                }
            }
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        /**
         * Parses the file; null when it is not a playlist or the load was cancelled.
         */
        private Playlist read(final BufferedReader in) throws IOException {
            // An empty file, where readLine gives null, also fails here.
            if (!HEADER.equals(in.readLine())) {
                return null;
            }
            // The head line must hold exactly six fields.
            final String[] head = fields(in.readLine(), 6);
            if (head == null) {
                return null;
            }
            final Playlist result = new Playlist(head[0], head[1]);
            result.creator = head[2];
            result.info = head[3];
            result.annotation = head[4];
            result.image = head[5];
            // A track line with other than four fields or a bad escape makes the whole file not a
            // playlist; a blank line counts as one field.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                final String[] t = fields(line, 4);
                // Cancel is checked once per track line; a cancel during the head lines is kept by
                // load's finally.
                if ((t == null) || (this.state == LoaderState.CANCELLED)) {
                    return null;
                }
                // Field order is title, description, path, track type, the order line() writes in
                // save.
                result.tracks.add(new AudioItem(t[0], t[1], t[2], t[3]));
            }
            return result;
        }

        private static void line(final StringBuilder text, final String... fields) {
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    text.append('\t');
                }
                // A null is written as \0, while a text backslash then 0 gets its backslash
                // doubled to \\0, so the two never clash.
                if (fields[i] == null) {
                    text.append("\\0");
                } else {
                    // Backslashes are doubled first; doing it later would double the backslashes
                    // just added for tabs and newlines. Example: a, tab, b is written as a\tb.
                    text.append(fields[i].replace("\\", "\\\\").replace("\t", "\\t")
                            .replace("\n", "\\n").replace("\r", "\\r"));
                }
            }
            text.append('\n');
        }

        /**
         * Splits and unescapes a line; null unless it holds exactly count well-formed fields.
         */
        private static String[] fields(final String line, final int count) {
            if (line == null) {
                return null;
            }
            // Limit -1 keeps trailing empty fields: "a\t\t" gives three parts, not one, so lines
            // ending in empty fields still count right.
            final String[] parts = line.split("\t", -1);
            if (parts.length != count) {
                return null;
            }
            for (int i = 0; i < count; i++) {
                // Only the exact two characters \0 mean null; \0 inside a longer field is a bad
                // escape.
                if ("\\0".equals(parts[i])) {
                    parts[i] = null;
                    continue;
                }
                final StringBuilder field = new StringBuilder();
                for (int c = 0; c < parts[i].length(); c++) {
                    char ch = parts[i].charAt(c);
                    if (ch == '\\') {
                        // A backslash must be followed by a backslash, t, n or r; a lone trailing
                        // backslash or any other character rejects the line.
                        final int k = (++c < parts[i].length()) ? "\\tnr".indexOf(parts[i].charAt(c)) : -1;
                        if (k < 0) {
                            return null;
                        }
                        // The index into "\\tnr" picks the same place here: t becomes a tab, n a
                        // newline, r a carriage return.
                        ch = "\\\t\n\r".charAt(k);
                    }
                    field.append(ch);
                }
                parts[i] = field.toString();
            }
            return parts;
        }
    }

    /**
     * Builds a playlist from string arrays, one track per index.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile, so cancel() from another thread is seen by the running expand loop.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track from index i of each array, for each index of files, until
         * {@link #cancel()} is called.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles,
                                       final String[] descriptions, final String[] trackTypes) {
            this.state = PlaylistLoader.LoaderState.RUNNING;
            // files sets the track count; titles, descriptions and trackTypes must be at least as
            // long. Cancel is checked before each track.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                this.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            // A cancel during the loop keeps CANCELLED; only an uncancelled run ends DONE.
            if (this.state == PlaylistLoader.LoaderState.RUNNING) {
                this.state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * The expanded playlist: id, title, the metadata fields and the tracks added so far.
         */
        public Playlist getPlaylist() {
            // A new Playlist and list on each call; the AudioItem objects are the expander's own.
            final Playlist playlist = new Playlist(this.id, this.title);
            playlist.creator = this.creator;
            playlist.info = this.info;
            playlist.annotation = this.annotation;
            playlist.image = this.image;
            // The tracks added so far, so after a cancel this is a partial playlist.
            playlist.tracks.addAll(this.tracks);
            return playlist;
        }

        public void cancel() {
            this.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
