package com.galberia.onerefoisimenes;

/**
 * Item updates of the current audio cache, as {@link AudioCacheService} takes them.
 */
public interface CacheListener {

    /**
     * Each method names the item by its key in the current cache.
     */
    void setItemProgress(String key, int percentLoaded);

    /**
     * Sets progress and state in one call.
     */
    void updateItem(String key, int percentLoaded, CacheItem.CacheState state);

    void setItemState(String key, CacheItem.CacheState state);

    /** Sets whether the item's file is stored. */
    void setItemFlag(String key, boolean flag);
}
