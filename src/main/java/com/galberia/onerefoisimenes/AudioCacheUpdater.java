package com.galberia.onerefoisimenes;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not current. Action
 * "com.galberia.onerefoisimenes.AudioCacheUpdater.action.SET_DOWNLOADED" with
 * AUDIO_CACHE_FILENAME, KEY and PATH: in that file's registered map, else in the map read from the
 * file (a new one when there is no file), KEY becomes stored at PATH and DOWNLOADED, and the map
 * is written to the file. Broadcasts "com.galberia.onerefoisimenes.AudioCacheUpdater.broadcast."
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR / CANCELLED with KEY. Started as a
 * foreground service, it goes foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcaster;
    /** Set by onDestroy on the main thread, read by the worker thread. */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {

        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_updater_notification);
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Other actions are ignored with no broadcast.
        if (!"com.galberia.onerefoisimenes.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
            intent.getAction()))
            return;

        String fileName =
            intent.getStringExtra("com.galberia.onerefoisimenes.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galberia.onerefoisimenes.extra.KEY");
        String path = intent.getStringExtra("com.galberia.onerefoisimenes.extra.PATH");
        // KEY goes out with every outcome; the other extras only with SAVED.
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.galberia.onerefoisimenes.extra.KEY", key);
        String outcome;

        try {
            // The registered map is updated first, so the in-memory cache and its listeners see
            // the download; only without one is the file read.
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException ex) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            map.setPath(key, path);
            map.setStored(key, true);
            // State is set last, so the status listener hears DOWNLOADED only after path and
            // stored are already set.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);

            // Even when cancelled, a registered map has already been changed in memory; only the
            // write is skipped.
            if (destroyed) {
                outcome = "CANCELLED";
            } else {
                map.save(this, fileName);
                outcome = "SAVED";
                result.putExtra("com.galberia.onerefoisimenes.extra.PATH", path)
                    .putExtra("com.galberia.onerefoisimenes.extra.AUTOPLAY", intent.getBooleanExtra(
                        "com.galberia.onerefoisimenes.extra.AUTOPLAY", false))
                    .putExtra("com.galberia.onerefoisimenes.extra.AUTOPLAY_INTENT",
                        (Parcelable) intent.getParcelableExtra(
                            "com.galberia.onerefoisimenes.extra.AUTOPLAY_INTENT"));
            }
        } catch (IOException ex) {
            outcome = "ERROR";
        }

        broadcaster.sendBroadcast(result.setAction(
            "com.galberia.onerefoisimenes.AudioCacheUpdater.broadcast." + outcome));
    }
}
