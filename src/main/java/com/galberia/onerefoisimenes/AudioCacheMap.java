package com.galberia.onerefoisimenes;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: items keyed by track URL, in least recently used order, at most capacity of
 * them. Past that, the least recently used item goes, its stored file is deleted and
 * deleteListener hears the result. Each state set is told to statusListener. All calls are
 * synchronized, since the cache services use a map from their worker threads.
 *
 * <p>A cache file is UTF-8 text: the line {@value #HEADER}, then one line per item, least
 * recently used first, of tab-separated key, path, stored ("true"/"false") and state name.
 */
public class AudioCacheMap {

    /** Hears the deletion of an evicted item's file. */
    public interface DeleteListener {

        void onDeleteResult(String key, String path, boolean success);
    }

    /** A shared map that keeps nothing (capacity 0). */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * First line of every cache file; read rejects any file whose first line differs, including an
     * empty file.
     */
    static final String HEADER = "audiocache\t1";

    /** Serializes reads and writes of cache files between the cache services. */
    private static final Object FILE_LOCK = new Object();

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {

        this.deleteListener = deleteListener;
        // Access order: get and put move a key to the end, so iteration runs least recently used
        // first, the order the file keeps. containsKey and iteration do not reorder.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. With capacity 0, as in EMPTY, each new item is evicted at
                // once, so changes made to it are not kept.
                if (size() <= capacity)
                    return false;
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(String key, CacheItem item) {

        // Only stored items with a path have a file; a file already gone counts as a successful
        // delete.
        if (item.stored && item.path.length() > 0) {
            File file = new File(item.path);
            boolean success = !file.exists() || file.delete();
            // The volatile field is read once so a concurrent change cannot turn it null between
            // the check and the call.
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleteResult(key, item.path, success);
        }
    }

    /** The item for key, created when missing. */
    private CacheItem item(String key) {

        // This get counts as a use and moves the key to the most recently used end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void stateSet(String key, CacheItem.CacheState state) {

        // Reached only after the map's lock is released, so the listener never runs while holding
        // it.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {

        synchronized (this) {
            item(key).state = state;
        }
        stateSet(key, state);
    }

    public void updateItem(String key, int percentLoaded, CacheItem.CacheState state) {

        synchronized (this) {
            CacheItem item = item(key);
            item.progress = percentLoaded;
            item.state = state;
        }
        stateSet(key, state);
    }

    public synchronized void setProgress(String key, int percentLoaded) {

        item(key).progress = percentLoaded;
    }

    public synchronized void setStored(String key, boolean stored) {

        item(key).stored = stored;
    }

    public synchronized void setPath(String key, String path) {

        item(key).path = path;
    }

    /** READY for a key with no item. */
    public synchronized CacheItem.CacheState getState(String key) {

        return getItem(key).state;
    }

    /** The item itself, or {@link CacheItem#empty()} for a key with no item. */
    public synchronized CacheItem getItem(String key) {

        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {

        return items.containsKey(key);
    }

    public synchronized boolean isStored(String key) {

        return getItem(key).stored;
    }

    /** "" for a key with no item. */
    public synchronized String getPath(String key) {

        return getItem(key).path;
    }

    /** The key of the first item at path, or "". */
    public synchronized String getKey(String path) {

        // Linear scan in least recently used order; the first item with that path wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (entry.getValue().path.equals(path))
                return entry.getKey();
        return "";
    }

    /**
     * The folder "audio" in the application's files directory, or "" before the application is
     * created.
     */
    public String getDirectory() {

        Context context = MainApplication.getAppContext();
        return context == null ? ""
            : new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * A new, unused file path in {@link #getDirectory()} with the extension of the key's last
     * path segment, e.g. ".mp3" for "http://host/a/track.mp3?x=1".
     */
    public String createPath(String key) {

        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";

        // A random UUID keeps new files from colliding with existing ones.
        return new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    /**
     * Adds copies of the items of other whose keys this map lacks.
     */
    public void merge(AudioCacheMap other) {

        Map<String, CacheItem> copy;
        // Other's items are copied under its lock, which is released before this lock is taken, so
        // no thread ever holds both maps' locks.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Keys already present keep their own values. New items go in after this map's
                // items, as most recently used, so past capacity they can evict this map's own
                // items.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem source = entry.getValue();
                    // Fields are copied into a new item so the two maps never share a CacheItem.
                    CacheItem item = item(entry.getKey());
                    item.path = source.path;
                    item.stored = source.stored;
                    item.state = source.state;
                    item.progress = source.progress;
                }
            }
        }
    }

    /**
     * Reads a map in the file form. QUEUED and DOWNLOADING items come back READY, as no download
     * outlives the process that wrote the file.
     */
    private static AudioCacheMap read(InputStream in) throws IOException {

        BufferedReader reader =
            new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

        if (!HEADER.equals(reader.readLine()))
            throw new IOException("Not an audio cache file");

        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields; fields past the fourth are ignored.
                String[] fields = line.split("\t", -1);
                if (fields.length < 4)
                    throw new IOException("Bad audio cache line: " + line);

                // A repeated key takes the values of its last line. Past getDefaultCacheSize()
                // items, the earliest lines are evicted while reading, which deletes their stored
                // files.
                CacheItem item = map.item(fields[0]);
                item.path = fields[1];
                // Anything but "true", ignoring case, reads as false; this never throws.
                item.stored = Boolean.parseBoolean(fields[2]);
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                if (item.state == CacheItem.CacheState.QUEUED ||
                    item.state == CacheItem.CacheState.DOWNLOADING)
                    item.state = CacheItem.CacheState.READY;
            }
        } catch (IllegalArgumentException ex) {
            // An unknown state name makes valueOf throw, so it is reported as IOException like
            // every other bad file.
            throw new IOException("Bad audio cache state", ex);
        }

        return map;
    }

    /**
     * Writes this map in the file form.
     */
    private void write(OutputStream out) throws IOException {

        List<String> lines = new ArrayList<String>();
        // Lines are built under the lock and written after it, so file IO never holds the map's
        // lock.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                lines.add(entry.getKey() + '\t' + item.path + '\t' + item.stored + '\t' +
                    item.state.name());
            }
        }

        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(HEADER);
        writer.write('\n');
        for (String line : lines) {
            writer.write(line);
            writer.write('\n');
        }
        // The writer buffers; flush pushes its text into out before the caller closes the stream.
        writer.flush();
    }

    /**
     * Reads the app-private cache file fileName.
     *
     * @throws FileNotFoundException when there is no such file
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {

        // One lock for all maps, so a file is never read while a save is still writing it.
        synchronized (FILE_LOCK) {
            InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
            try {
                return read(in);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Writes this map to the app-private cache file fileName, through a temporary file that then
     * replaces it, so a failed write leaves the old file whole.
     */
    public void save(Context context, String fileName) throws IOException {

        synchronized (FILE_LOCK) {
            File file = context.getFileStreamPath(fileName);
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                write(out);
            } finally {
                out.close();
            }
            // The rename replaces the old file only after a complete write; if it fails, the
            // temporary file is removed and the old file stays.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }
}
