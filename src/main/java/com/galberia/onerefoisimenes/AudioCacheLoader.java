package com.galberia.onerefoisimenes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME, registers its map with
 * {@link AudioCacheService#registerCache} and broadcasts
 * "com.galberia.onerefoisimenes.AudioCacheLoader.broadcast." LOADED, FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service was destroyed during the read; each with FILENAME and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;
    /** Set by onDestroy on the main thread, read by the worker thread. */
    private volatile boolean destroyed;

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Needs the service context, so it is set here; onHandleIntent always runs after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Set before super.onDestroy so a read still running on the worker thread sees it when it
        // finishes.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");
        String result;

        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // A map loaded after the service was destroyed is dropped unregistered, and the
            // broadcast says CANCELLED.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }

        // Sent for every outcome, so a waiting receiver always hears back; MERGE_AND_DELETE is
        // echoed from the request for that receiver.
        broadcaster.sendBroadcast(
            new Intent("com.galberia.onerefoisimenes.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.galberia.onerefoisimenes.extra.FILENAME", fileName)
                .putExtra("com.galberia.onerefoisimenes.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra(
                        "com.galberia.onerefoisimenes.extra.MERGE_AND_DELETE", false)));
    }
}
