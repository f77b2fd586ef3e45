/*
 * Keeps a cache of downloaded audio items, keyed by source URI, for one named cache file at a
 * time, and drives separate services that download items and load, save and update cache files.
 * Callers bind to it or send action intents. enqueueDownload starts FileDownloader and puts the
 * service in the foreground. Four local broadcast receivers registered in onCreate fold the
 * results into currentMap and resend them as AudioCache broadcasts. pendingDownloads and
 * activeTaskCount track open downloads, so that when the last one ends the notification is dropped
 * and a save runs if changedTime is later than savedTime. A static registry of file name to
 * AudioCacheMap keeps maps of earlier files after a switch.
 */
package com.galberia.onerefoisimenes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item updates reach the map through the public setters below. Each forwards to whichever map is
 * current and does nothing once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Set in onCreate and used by every broadcast method and receiver registration, so broadcasts
     * stay inside the app process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name of the file an AudioCacheLoader run was started for. startLoad skips a second request
     * for the same name, and the loader receiver clears it on each matching result.
     */
    private String        loadingFileName;
    /**
     * Name of the file an AudioCacheSaver run was started for. startSave skips a repeat, and the
     * saver receiver resets it to empty when that save reports back.
     */
    private String        savingFileName;
    /**
     * Cache file that currentMap belongs to. It stays empty until switchFile picks one. Download
     * intents carry it so their results can be matched to this map after a switch.
     */
    private String        currentFileName = "";
    /**
     * File whose load waits for the running save to end. Each saver outcome starts its load and
     * empties it.
     */
    private String        pendingFileName = "";
    /**
     * Wall-clock millis of the last status change, completed load or merge.
     */
    private long          changedTime;
    private long          savedTime;
    /**
     * Set in startSave and copied into savedTime only when that save reports SAVED.
     */
    private long          saveStartedTime;
    private NotificationManager     notificationManager;
    private NotificationCompat.Builder    notificationBuilder;
    /**
     * Number of foreground shows not yet matched by an ended download. Each end path decrements it
     * and clamps it at zero.
     */
    private int  activeTaskCount;
    /**
     * Keys whose downloads were started and have not ended. It is created lazily and set back to
     * null whenever it becomes empty.
     */
    private Set<String>               pendingDownloads;
    /**
     * Static, so it is shared by every instance and outlives one service run. It is created on the
     * first registerCache call.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Optional extra receiver of status changes, called by statusSender after its broadcast when
     * non-null.
     */
    private StatusListener statusListener;

    /**
     * Non-null only while registered with broadcaster. onCreate registers each one at most once,
     * and onDestroy unregisters and nulls it.
     */
    private FileDownloaderReceiver    downloaderReceiver;
    private AudioCacheSaverReceiver   saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleteResult(String key, String path,
                boolean success) {
                if (success)
                    broadcastDeleted(key, path);
                else
                    broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        };

    /**
     * Built when the instance is constructed, before onCreate. onCreate then attaches statusSender
     * to it. It is null after onDestroy.
     */
    private AudioCacheMap currentMap =
        new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Capacity passed to each new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one task even though startForeground reuses the same notification id.
     * Example: two downloads queued make the count 2. The first ending leaves 1 and the service
     * stays in the foreground. The second brings it to 0 and stops it.
     */
    private void showForegroundNotification(Notification notification) {

        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry instead of storing it. A null or empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {

        if (fileName != null && fileName.length() > 0) {

            if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();

            if (caches != null) {
                if (map != null)
                    caches.put(fileName, map);
                else
                    caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any registration, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap findCache(String fileName) {

        if (fileName != null && fileName.length() > 0 && caches != null)
            return caches.get(fileName);
        else
            return null;
    }

    /**
     * Writes a notfound_ flag for the name into this service's private preferences.
     * mergeAndDeleteCache reads that flag and will not ask the loader for this file again. apply()
     * queues the write without waiting for it.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {

            SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under fileName first because the saver intent carries only the name.
     * Saving the same name again while savingFileName holds it does nothing, so one save per file
     * runs at a time.
     */
    private void startSave(String fileName, AudioCacheMap map) {

        if (fileName != null && fileName.length() > 0 && map != null &&
            !fileName.equals(savingFileName)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(fileName, map);

            intent.putExtra("com.galberia.onerefoisimenes.extra.FILENAME",
                fileName);
            savingFileName = fileName;
            saveStartedTime = System.currentTimeMillis();
            // Started as a foreground service, unlike the loader, which startLoad starts with
            // plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If a map is registered for the name, it is adopted with this service's listeners attached,
     * and the old current map is merged into it only when mergeCurrent is set. Otherwise an empty
     * map is registered and a load is started. When the loader later reports LOADED for this name,
     * the receiver calls this again with mergeCurrent true. It then finds a registered map and
     * merges only if the registry now holds a different object.
     */
    private void setCurrentFile(String fileName, boolean mergeCurrent) {

        AudioCacheMap map = findCache(fileName);

        if (map == null) {

            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentMap.statusListener = statusSender;

            registerCache(fileName, currentMap);
            startLoad(fileName);
        } else {

            map.deleteListener = deleteListener;
            map.statusListener = statusSender;

            if (mergeCurrent && currentMap != null && map != currentMap)
                map.merge(currentMap);
            currentMap = map;
        }

        currentFileName = fileName;
    }

    /**
     * Does nothing when there are no unsaved changes. It also does nothing when currentFileName is
     * empty, because startSave ignores empty names.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {

            startSave(currentFileName, currentMap);
        }
    }

    /**
     * Sent instead of starting a download when the stored file for the key already exists on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {

        Intent intent = new Intent();
        intent.setAction(
            "com.galberia.onerefoisimenes.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.galberia.onerefoisimenes.extra.FROM_URI", key);
        intent.putExtra(
            "com.galberia.onerefoisimenes.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * changedTime is set by statusSender and by completed loads, and savedTime by the saver's
     * SAVED broadcast, to the time that save started. Both are wall-clock milliseconds. Example: a
     * change at 1000 and a save started at 900 leave unsaved changes.
     */
    private boolean hasUnsavedChanges() {

        return changedTime > savedTime;
    }

    /**
     * Created once and reused, so setContentText and setProgress calls change the same builder.
     * The audio_cache channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves currentMap, whatever name is given. The SAVE_CACHE action can therefore write
     * the current map under a name other than currentFileName.
     */
    private void saveToCache(String fileName) {

        startSave(fileName, currentMap);
    }

    /**
     * Duplicate keys collapse because it is a set, so a key added both here and on DOWNLOADING
     * appears once.
     */
    private void addPendingDownload(String key) {

        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(key);
    }

    /**
     * The loader is started with startService. Its outcome arrives through
     * AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void startLoad(String fileName) {

        if (fileName != null && fileName.length() > 0 &&
            !fileName.equals(loadingFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.galberia.onerefoisimenes.extra.FILENAME",
                fileName);
            loadingFileName = fileName;
            startService(intent);

            // A direct load of the waiting file replaces the one the saver receiver would
            // otherwise start.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Forwarded to the current map, and ignored after onDestroy.
     */
    public final void setItemProgress(String key, int percentLoaded) {

        if (currentMap != null)
            currentMap.setProgress(key, percentLoaded);
    }

    public final void updateItem(String key, int percentLoaded,
        CacheItem.CacheState state) {

        if (currentMap != null)
            currentMap.updateItem(key, percentLoaded, state);
    }

    public final void setItemState(String key, CacheItem.CacheState state) {

        if (currentMap != null)
            currentMap.setState(key, state);
    }

    /**
     * Sent both for downloads into the current map and for those recorded in another cache file
     * through AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction(
            "com.galberia.onerefoisimenes.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.onerefoisimenes.extra.FROM_URI", key);
        intent.putExtra("com.galberia.onerefoisimenes.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean flag) {

        if (currentMap != null)
            currentMap.setStored(key, flag);
    }

    /**
     * Returns true when the key is already pending, when its stored file still exists, or when a
     * download was started. Returns false with no network, no map, or an empty key. Only the
     * started case counts a foreground task and adds the key to pendingDownloads.
     */
    public final boolean enqueueDownload(String key, boolean overwrite,
        boolean autoPlay, PendingIntent autoPlayIntent) {

        Notification notification;

        // Repeat requests for a key already downloading succeed without starting a second
        // download.
        if (isDownloadPending(key))
            return true;

        if (currentMap != null && key != null && key.length() > 0) {

            // A stored item whose file has gone from disk falls through and is downloaded again.
            // With overwrite set, this check is skipped altogether.
            if (!overwrite && currentMap.isStored(key)) {

                String path = currentMap.getPath(key);
                File file = new File(path);

                if (file.exists()) {
                    currentMap.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            if (!NetworkUtils.isAvailable())
                return false;

            // Shown only once the downloader is to start, so each return above leaves
            // activeTaskCount as it was.
            notification =
                getNotificationBuilder().setContentText("").build();
            showForegroundNotification(notification);

            currentMap.setState(key, CacheItem.CacheState.QUEUED);

            // Makes sure the cache directory exists before the downloader writes into it. The
            // return value is ignored.
            new File(currentMap.getDirectory()).mkdirs();

            // A new path is created for every download, so an overwrite writes to a freshly made
            // path.
            String path = currentMap.createPath(key);
            currentMap.setPath(key, path);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.galberia.onerefoisimenes.extra.FROM_URI",
                key);
            intent.putExtra("com.galberia.onerefoisimenes.extra.TO_PATH",
                currentMap.getPath(key));
            intent.putExtra(
                "com.galberia.onerefoisimenes.extra.ACCEPT_HEADER",
                "audio/*");
            intent.putExtra(
                "com.galberia.onerefoisimenes.extra.AUTOPLAY", autoPlay);
            // Tags the download with the current cache file. If the user switches files before it
            // ends, FileDownloaderReceiver can tell that the result belongs to another file and
            // hand it to AudioCacheUpdater.
            intent.putExtra(
                "com.galberia.onerefoisimenes.extra.AUDIO_CACHE_FILENAME",
                currentFileName);
            intent.putExtra("com.galberia.onerefoisimenes.extra.TIMESTAMP",
                System.currentTimeMillis());

            if (autoPlayIntent != null)
                intent.putExtra(
                    "com.galberia.onerefoisimenes.extra.AUTOPLAY_INTENT",
                    autoPlayIntent);
            // The downloader always receives false here. The overwrite argument only decides
            // whether the stored-file check above runs.
            intent.putExtra("com.galberia.onerefoisimenes.extra.OVERWRITE",
                false);

            // Responses of type text/html are listed as unacceptable, so a page returned in place
            // of audio is not kept as the item.
            ArrayList<String> badTypes = new ArrayList<String>();
            badTypes.add("text/html");
            intent.putStringArrayListExtra(
                "com.galberia.onerefoisimenes.extra.UNACCEPTABLE_MIME_TYPES",
                badTypes);

            startService(intent);

            // Recorded after the service start, so later calls for this key return true at the top
            // until a result removes it.
            addPendingDownload(key);
            return true;
        } else
            return false;
    }

    /**
     * Returns an empty string after onDestroy, when there is no map.
     */
    public final String getCacheDirectory() {

        if (currentMap != null)
            return currentMap.getDirectory();
        else
            return "";
    }

    final void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction(
            "com.galberia.onerefoisimenes.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.onerefoisimenes.extra.FROM_URI", key);
        intent.putExtra("com.galberia.onerefoisimenes.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries no message, and the FILE extra is empty.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(
            "com.galberia.onerefoisimenes.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.onerefoisimenes.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set.
     * AudioCacheLoaderReceiver then merges the current map into that file's map, adopts it under
     * the current name, deletes the file and marks it not found. fileName must not be null, since
     * length() is called on it first. The current file is never merged into itself.
     */
    public final void mergeAndDeleteCache(String fileName) {

        if (fileName.length() > 0) {

            /* Files already marked as not found are not loaded again. */
            boolean recentlyNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null)
                    recentlyNotFound =
                        prefs.getBoolean("notfound_"+fileName, false);
            }
        
            if (!recentlyNotFound && !fileName.equals(currentFileName)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.galberia.onerefoisimenes.extra.FILENAME",
                    fileName);
                intent.putExtra("com.galberia.onerefoisimenes.extra.MERGE_AND_DELETE",
                    true);
                startService(intent);
            }
        }
    }

    /**
     * The key goes in the FILE extra and the readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {

        Intent intent = new Intent();
        intent.setAction(
            "com.galberia.onerefoisimenes.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.onerefoisimenes.extra.ERROR_MESSAGE",
            message);
        intent.putExtra("com.galberia.onerefoisimenes.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * An empty name or the current name changes nothing. With no current file yet, the new file is
     * adopted with merging, so items added before a file was chosen join its map when one is
     * registered. Otherwise the current map is registered under its old name and saved before
     * switching without merging. The switch also runs when currentMap is null.
     */
    public final void switchFile(String fileName) {

        if (fileName.length() <= 0)
            return;

        if (currentMap != null) {

            if (fileName.equals(currentFileName))
                return;

            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName, true);
                return;
            }

            // Re-registering keeps the old file's map findable, so switching back adopts it
            // without a reload.
            registerCache(currentFileName, currentMap);
            saveToCache(currentFileName);
        }

        setCurrentFile(fileName, false);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isDownloadPending(String key) {

        return (pendingDownloads != null && key != null &&
            pendingDownloads.contains(key));
    }

    /**
     * Plain download, with no overwrite and no autoplay.
     */
    public final boolean downloadItem(String key) {

        return enqueueDownload(key, false, false, null);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. It sends FileDownloader a CANCEL action
     * and leaves the state alone. The state change and release of the foreground slot happen when
     * the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {

        if (currentMap != null && key != null && key.length() > 0) {

            CacheItem.CacheState state = currentMap.getState(key);

            if (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING) {

                Intent intent = new Intent(
                    "com.galberia.onerefoisimenes.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.galberia.onerefoisimenes.extra.FROM_URI",
                    key);
                intent.putExtra("com.galberia.onerefoisimenes.extra.TIMESTAMP",
                    System.currentTimeMillis());
                intent.putExtra("com.galberia.onerefoisimenes.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Needs a current map, a non-empty key, network availability and a stored item, and returns
     * true as soon as those hold. The real outcome comes later as a DELETED or ERROR broadcast. An
     * item with an empty path returns true without any change.
     */
    public final boolean deleteItem(final String key) {

        if (currentMap != null && key != null && key.length() > 0 &&
            NetworkUtils.isAvailable() && currentMap.isStored(key)) {

            final String path = currentMap.getPath(key);

            if (path != null && path.length() > 0) {

                // An existing file is deleted off the calling thread through FileDeleteTask, and
                // the callback updates the map and broadcasts.
                if ((new File(path)).exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                // Runs after the asynchronous delete, so it updates whichever map
                                // is current at that moment, if the service is not destroyed.
                                if (currentMap != null) {
                                    currentMap.setStored(key, false);
                                    currentMap.setState(key, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(key, path);
                            } else
                                broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file,
                                    path));
                        }
                    });

                    task.execute(path);
                } else {
                    // The file is already gone, so the flags are reset at once and no broadcast is
                    // sent.
                    currentMap.setStored(key, false);
                    currentMap.setState(key, CacheItem.CacheState.READY);
                }
            }

            return true;
        } else
            return false;
    }

    /**
     * With no map, an empty item from CacheItem.empty() is returned rather than null.
     */
    public final CacheItem getItem(String key) {

        if (currentMap != null)
            return currentMap.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String key) {

        if (currentMap != null)
            return currentMap.hasItem(key);
        else
            return false;
    }

    public final boolean isStored(String key) {

        if (currentMap != null)
            return currentMap.isStored(key);
        else
            return false;
    }

    /**
     * Returns an empty string with no map, and getItemKey does the same.
     */
    public final String getItemPath(String key) {

        if (currentMap != null)
            return currentMap.getPath(key);
        else
            return "";
    }

    public final String getItemKey(String path) {

        if (currentMap != null)
            return currentMap.getKey(path);
        else
            return "";
    }

    /**
     * Sent after a normal load of the current file and after a successful merge-and-delete.
     */
    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction(
            "com.galberia.onerefoisimenes.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.onerefoisimenes.extra.FILENAME",
            fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction(
            "com.galberia.onerefoisimenes.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.onerefoisimenes.extra.FILENAME",
            fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new LocalBinder that hands callers this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a map cleared by a previous onDestroy or left as the EMPTY instance, so the
        // forwarding methods have a map to work on.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap =
                new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // Status changes of the current map now reach statusSender, which stamps changedTime and
        // broadcasts them.
        currentMap.statusListener = statusSender;

        if (downloaderReceiver == null) {

            // Download progress and results from FileDownloader come through this filter, so
            // FileDownloaderReceiver sees all five actions.
            IntentFilter filter =
                new IntentFilter(
                    "com.galberia.onerefoisimenes.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                "com.galberia.onerefoisimenes.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                "com.galberia.onerefoisimenes.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                "com.galberia.onerefoisimenes.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                "com.galberia.onerefoisimenes.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {

            IntentFilter filter =
                new IntentFilter(
                    "com.galberia.onerefoisimenes.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                "com.galberia.onerefoisimenes.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                "com.galberia.onerefoisimenes.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSave call is not skipped.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter =
                new IntentFilter(
                    "com.galberia.onerefoisimenes.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                "com.galberia.onerefoisimenes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                "com.galberia.onerefoisimenes.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                "com.galberia.onerefoisimenes.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Same for loads, so the first startLoad runs.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter =
                new IntentFilter(
                    "com.galberia.onerefoisimenes.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                "com.galberia.onerefoisimenes.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                "com.galberia.onerefoisimenes.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no late result changes state during teardown.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just reset, so this save is not skipped even if an earlier one was
        // still running. Its result is no longer received, because the saver receiver is gone.
        saveIfChanged();

        // Maps can outlive the service through the static registry. Removing the listeners stops
        // them from calling back into this destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // Maps of earlier cache files stay in the static registry, so they are detached as well.
        if (caches != null)
            for (AudioCacheMap map : caches.values())
                if (map.statusListener == statusSender) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
        // The forwarding and query methods become no-ops that return defaults.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, and unknown actions are ignored. START_NOT_STICKY means
     * the system does not recreate the service after killing it just to deliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.galberia.onerefoisimenes.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.galberia.onerefoisimenes.AudioCache.action.SAVE_CACHE")) {

            String fileName =
                intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");

            // SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given. With
            // neither a name nor a current file, the name stays empty and startSave or startLoad
            // ignores it.
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // With ONLY_IF_CHANGED set, the save runs only if changedTime is later than savedTime.
            // Otherwise it always runs.
            if (!intent.getBooleanExtra(
                "com.galberia.onerefoisimenes.extra.ONLY_IF_CHANGED", false) ||
                hasUnsavedChanges())
                saveToCache(fileName);
        } else if (action.equals("com.galberia.onerefoisimenes.AudioCache.action.LOAD_CACHE")) {

            String fileName =
                intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            startLoad(fileName);
        } else if (action.equals("com.galberia.onerefoisimenes.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.galberia.onerefoisimenes.AudioCache.action.DOWNLOAD")) {

            // The boolean result is dropped. Success or failure reaches callers only through
            // broadcasts.
            enqueueDownload(
                intent.getStringExtra("com.galberia.onerefoisimenes.extra.FROM_URI"),
                intent.getBooleanExtra("com.galberia.onerefoisimenes.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.galberia.onerefoisimenes.extra.AUTOPLAY", false),
                intent.getParcelableExtra(
                    "com.galberia.onerefoisimenes.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.galberia.onerefoisimenes.AudioCache.action.DELETE")) {

            deleteItem(
                intent.getStringExtra("com.galberia.onerefoisimenes.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;    // onRebind will be called next instead of onBind
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every status change from an attached map passes through here. Stamping changedTime is what
     * lets hasUnsavedChanges and saveIfChanged see that the map needs saving.
     */
    private StatusListener statusSender =
        new StatusListener() {

            @Override
            public void onStatusChanged(String key, CacheItem.CacheState state) {

                changedTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction(
                    "com.galberia.onerefoisimenes.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                    "com.galberia.onerefoisimenes.extra.STATUS",
                    state.name());
                intent.putExtra(
                    "com.galberia.onerefoisimenes.extra.FILE", key);
                broadcaster.sendBroadcast(intent);

                if (statusListener != null)
                    statusListener.onStatusChanged(key, state);
            }
        };

    /**
     * A downloader result belongs to the current map when its tagged cache file equals
     * currentFileName, or, failing that, when currentMap already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Example: a download started under file A reports after a switch to B. inCurrentCache
            // is false, and the result updates B's map only if B also has the key.
            boolean inCurrentCache = false;
            String cacheFileName =
                intent.getStringExtra(
                     "com.galberia.onerefoisimenes.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName != null &&
                cacheFileName.equals(currentFileName))
                inCurrentCache = true;

            // Marks the item DOWNLOADING, records the key as pending, and resends the event as an
            // AudioCache DOWNLOADING broadcast.
            if ("com.galberia.onerefoisimenes.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String key =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (inCurrentCache || currentMap.hasItem(key))) {

                    final String path =
                        intent.getStringExtra(
                            "com.galberia.onerefoisimenes.extra.TO_PATH");

                    currentMap.setState(key, CacheItem.CacheState.DOWNLOADING);

                    addPendingDownload(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                        "com.galberia.onerefoisimenes.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                        "com.galberia.onerefoisimenes.extra.FROM_URI", key);
                    downloadingIntent.putExtra(
                        "com.galberia.onerefoisimenes.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            // Results for the current map set the item stored and DOWNLOADED, fire any autoplay
            // intent, and release the foreground slot. Results for another file are passed on to
            // AudioCacheUpdater. When the file differs but currentMap also has the key, both
            // happen.
            if ("com.galberia.onerefoisimenes.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String key =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (inCurrentCache || currentMap.hasItem(key)) {

                        final String path =
                            intent.getStringExtra(
                                "com.galberia.onerefoisimenes.extra.TO_PATH");

                        currentMap.setStored(key, true);
                        currentMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(
                            "com.galberia.onerefoisimenes.extra.AUTOPLAY", false)) {

                            PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                    "com.galberia.onerefoisimenes.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled is skipped silently.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // A download tagged with the current file counted a foreground task when
                        // it was queued, so its slot is released even if its key has left
                        // pendingDownloads.
                        boolean isPending = isDownloadPending(key);
                        if (inCurrentCache)
                            isPending = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // When the last task ends, unsaved changes are saved before the service
                        // leaves the foreground.
                        if (isPending) {
                            --activeTaskCount;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    /* Downloads made for another cache file are recorded in
                       that file through AudioCacheUpdater. */
                    if (!inCurrentCache) {

                        String path =
                            intent.getStringExtra(
                                "com.galberia.onerefoisimenes.extra.TO_PATH");

                        if (cacheFileName != null &&
                            cacheFileName.length() > 0 &&
                            key != null && key.length() > 0 &&
                            path != null && path.length() > 0) {

                            Intent updaterIntent = new Intent(
                                "com.galberia.onerefoisimenes.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(
                                "com.galberia.onerefoisimenes.extra.AUDIO_CACHE_FILENAME",
                                cacheFileName);
                            updaterIntent.putExtra(
                                "com.galberia.onerefoisimenes.extra.KEY", key);
                            updaterIntent.putExtra(
                                "com.galberia.onerefoisimenes.extra.PATH", path);

                            ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.galberia.onerefoisimenes.FileDownloader.broadcast.PROGRESS".equals(
                action)) {

                // Only updates the progress notification. Results for unrelated keys return early.
                final String key =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.FROM_URI");

                if (key == null || key.length() <= 0 ||
                    (!inCurrentCache && !currentMap.hasItem(key)))
                    return;

                long downloadedBytes =
                    intent.getLongExtra(
                        "com.galberia.onerefoisimenes.extra.PROGRESS_BYTES",
                        0L);
                long totalBytes =
                    intent.getLongExtra(
                        "com.galberia.onerefoisimenes.extra.TOTAL_BYTES",
                        0L);

                String path =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.TO_PATH");

                // Shows only the last path segment. Example: /data/cache/track.mp3 becomes
                // track.mp3. If there is no slash of either kind, the path stays whole.
                int i;

                if (path != null && ((i = path.lastIndexOf('/')) >= 0 ||
                    (i = path.lastIndexOf('\\')) >= 0))
                    path = path.substring(i + 1);
                else if (path == null)
                    path = "";

                // The byte counts are cast to int for setProgress.
                Notification notification =
                    getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int) totalBytes, (int) downloadedBytes,
                                     false)
                        .build();
                notificationManager.notify(
                    R.id.audio_download_notification, notification);
            } else if ("com.galberia.onerefoisimenes.FileDownloader.broadcast.CANCELLED".equals(
                action)) {

                final String key =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.FROM_URI");

                // A key still pending from a cache file that was current before a switch goes on,
                // so that its foreground slot is released below.
                if (key == null || key.length() <= 0 ||
                    (!inCurrentCache && !currentMap.hasItem(key) && !isDownloadPending(key)))
                    return;

                // The CANCELLED state is set only when the key belongs to the current map. A key
                // kept only because it is pending just has its slot released.
                if (inCurrentCache || currentMap.hasItem(key))
                    currentMap.setState(key, CacheItem.CacheState.CANCELLED);

                boolean isPending = isDownloadPending(key);
                if (inCurrentCache)
                    isPending = true;

                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeTaskCount;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.galberia.onerefoisimenes.FileDownloader.broadcast.ERROR".equals(
                action)) {

                final String key =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.FROM_URI");

                // As for CANCELLED, a key still pending from an earlier cache file goes on.
                if (key == null || key.length() <= 0 ||
                    (!inCurrentCache && !currentMap.hasItem(key) && !isDownloadPending(key)))
                    return;

                // As for CANCELLED, the ERROR state is set only for keys of the current map.
                if (inCurrentCache || currentMap.hasItem(key))
                    currentMap.setState(key, CacheItem.CacheState.ERROR);

                // A downloader message is resent in the FILE extra of the AudioCache ERROR
                // broadcast. Without one, broadcastError sends an empty FILE.
                String errorMessage =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(
                        "com.galberia.onerefoisimenes.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(
                        "com.galberia.onerefoisimenes.extra.FILE", errorMessage);
                    broadcaster.sendBroadcast(errorIntent);
                } else
                    broadcastError();

                // Releases the foreground slot the same way as the DOWNLOADED and CANCELLED paths.
                boolean isPending = isDownloadPending(key);
                if (inCurrentCache)
                    isPending = true;

                if (isPending) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeTaskCount;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file in savingFileName, so results of older saves are ignored.
     * Each outcome ends the save and then starts the load waiting in pendingFileName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galberia.onerefoisimenes.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName =
                    intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // Wall-clock time the save started, compared against changedTime in
                    // hasUnsavedChanges, so a change made while the saver ran stays unsaved.
                    savedTime = saveStartedTime;

                    // Resent to the app as an AudioCache SAVED broadcast with the file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(
                        "com.galberia.onerefoisimenes.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                        "com.galberia.onerefoisimenes.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(savedIntent);

                    // Cleared so that a later save of the same file can start.
                    savingFileName = "";

                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.galberia.onerefoisimenes.AudioCacheSaver.broadcast.CANCELLED".equals(
                action)) {

                String fileName =
                    intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // The save is over without updating savedTime, so the changes still count as
                    // unsaved.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.galberia.onerefoisimenes.AudioCacheSaver.broadcast.ERROR".equals(
                action)) {

                String fileName =
                    intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // No detail is passed on; the broadcast carries an empty FILE.
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null &&
                        pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    };

    /**
     * Handles both normal loads, which matter only for the current file, and merge-and-delete
     * loads started by mergeAndDeleteCache, whose failures are either recorded as not found or
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galberia.onerefoisimenes.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName =
                    intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");

                if (fileName == null || fileName.length() <= 0)
                    return;

                // Merge path: if a map is registered for the loaded file, the current map is
                // merged into it, and it is adopted and registered under the current name. The
                // file is then deleted, marked not found and removed from the registry. When no
                // map is registered, nothing happens and nothing is broadcast.
                if (intent.getBooleanExtra(
                    "com.galberia.onerefoisimenes.extra.MERGE_AND_DELETE", false)) {

                    boolean success = false;

                    if (fileName != null && fileName.length() > 0 &&
                        !fileName.equals(currentFileName)) {

                        AudioCacheMap map = findCache(fileName);

                        if (map != null) {

                            map.deleteListener = deleteListener;
                            map.statusListener = statusSender;

                            if (map != currentMap && currentMap != null)
                                map.merge(currentMap);

                            currentMap = map;
                            // From here the merged contents belong to the current file. The other
                            // file's name only refers to a map until the registry entry is removed
                            // below.
                            registerCache(currentFileName, currentMap);

                            // The cache file lives in the app's private files directory. It is
                            // deleted off the calling thread, and the result is ignored.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();

                            if (file.exists()) {

                                FileDeleteTask vacuumTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(
                                            boolean result) {
                                        }
                                    });

                                vacuumTask.execute(path);
                            }

                            markNotFound(AudioCacheService.this, fileName);

                            if (fileName != null && fileName.length() > 0 &&
                                caches != null)
                                caches.remove(fileName);

                            success = true;
                        }
                    }

                    if (success) {

                        // Marks the merged map as changed, so the next saveIfChanged writes it
                        // under the current file.
                        changedTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {

                    // Merging keeps items added to the current map while the load ran.
                    setCurrentFile(fileName, true);

                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";

                    // The loaded content counts as a change, so the next save writes it back.
                    changedTime = System.currentTimeMillis();

                    broadcastLoaded(fileName);

                    loadingFileName = "";
                }
            } else if ("com.galberia.onerefoisimenes.AudioCacheLoader.broadcast.CANCELLED".equals(
                action)) {

                String fileName =
                    intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.galberia.onerefoisimenes.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName =
                    intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");

                // A missing file during merge-and-delete is recorded as not found, so
                // mergeAndDeleteCache will not ask for it again, and nothing is broadcast.
                if (intent.getBooleanExtra(
                    "com.galberia.onerefoisimenes.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.galberia.onerefoisimenes.AudioCacheLoader.broadcast.ERROR".equals(
                action)) {

                String fileName =
                    intent.getStringExtra("com.galberia.onerefoisimenes.extra.FILENAME");

                // Merge-and-delete errors are not broadcast. Only a normal load of the file in
                // loadingFileName reports one.
                if (!intent.getBooleanExtra(
                    "com.galberia.onerefoisimenes.extra.MERGE_AND_DELETE", false) &&
                    fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were passed on because they belonged to
     * another cache file. Each outcome releases the foreground slot if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galberia.onerefoisimenes.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.KEY");

                if (key == null || key.length() <= 0)
                    return;

                String path =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.PATH");

                // Autoplay for these downloads is fired here, provided the SAVED broadcast carries
                // the AUTOPLAY extras.
                if (intent.getBooleanExtra(
                    "com.galberia.onerefoisimenes.extra.AUTOPLAY", false)) {

                    PendingIntent pendingIntent =
                        intent.getParcelableExtra(
                            "com.galberia.onerefoisimenes.extra.AUTOPLAY_INTENT");

                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }

                // The key is still pending only when FileDownloaderReceiver did not release it.
                // That happens when the current map does not have the key, so the slot is released
                // here. Either way, DOWNLOADED is sent once from this branch.
                if (isDownloadPending(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    --activeTaskCount;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else
                    broadcastDownloaded(key, path);
            } else if ("com.galberia.onerefoisimenes.AudioCacheUpdater.broadcast.CANCELLED".equals(
                action)) {

                String key =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.KEY");

                // Cancelled or failed updates release the slot without any broadcast. A null or
                // empty key, or one no longer pending, is ignored.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeTaskCount;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.galberia.onerefoisimenes.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key =
                    intent.getStringExtra(
                        "com.galberia.onerefoisimenes.extra.KEY");

                // As for CANCELLED, an updater error only releases the slot and sends no
                // broadcast.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeTaskCount;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
