package com.galberia.onerefoisimenes;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem {
    public final String title;
    public final String description;
    /**
     * The track's file, an http(s) URL.
     */
    public final String path;
    /**
     * The track type the item was expanded from.
     */
    public final String trackType;

    public AudioItem(final String title, final String description, final String path, final String trackType) {
        this.title = title;
        this.description = description;
        // Also the key the track has in AudioCacheService.
        this.path = path;
        this.trackType = trackType;
    }
}
