package com.galberia.onerefoisimenes;

/**
 * One entry of an {@link AudioCacheMap}: where the track's file is, whether it is stored there,
 * and how its download stands.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * One shared instance: path "", stored false, READY and progress 0, as long as no caller
     * changes it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    public boolean stored;
    public CacheState state = CacheState.READY;
    /** Percent loaded. */
    public int progress;

    /**
     * The shared item handed out for keys that have no entry. Callers must not change it.
     */
    public static CacheItem empty() {

        return EMPTY;
    }
}
