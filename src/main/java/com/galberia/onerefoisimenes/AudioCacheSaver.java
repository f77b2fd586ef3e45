package com.galberia.onerefoisimenes;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#findCache}) to that
 * app-private file and broadcasts "com.galberia.onerefoisimenes.AudioCacheSaver.broadcast."
 * SAVED, ERROR (no map, IO error) or CANCELLED (destroyed before writing), with FILENAME. Started
 * as a foreground service, it goes foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcaster;
    /** Set by onDestroy on the main thread, read by the worker thread. */
    private volatile boolean destroyed;

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    /**
     * Puts service in the foreground with a notification on the "audio_cache" channel, creating
     * the channel when it is missing.
     */
    static void startForeground(Service service, int id) {

        NotificationManager manager = (NotificationManager)
            service.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = service.getString(R.string.audio_manager_notification_channel);

        // Notification channels exist only from Android O; the channel is created once and reused
        // after that. Older versions do not use the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel("audio_cache") == null)
            manager.createNotificationChannel(new NotificationChannel("audio_cache", name,
                NotificationManager.IMPORTANCE_LOW));

        // A service started as a foreground service must call startForeground soon after starting,
        // or the system stops it.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(name)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build());
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Goes foreground in onCreate, before the worker thread takes the first intent.
        startForeground(this, R.id.audio_saver_notification);
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result;

        // A missing map is reported as ERROR before destroyed is checked.
        if (map == null) {
            result = "ERROR";
        } else if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }

        // Sent for every outcome, so a waiting receiver always hears back.
        broadcaster.sendBroadcast(
            new Intent("com.galberia.onerefoisimenes.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.galberia.onerefoisimenes.extra.FILENAME", fileName));
    }
}
