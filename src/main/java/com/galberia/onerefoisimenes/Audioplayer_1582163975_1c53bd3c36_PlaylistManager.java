/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist into discrete tracks from string-array resources, and saving it. Callers build
 * intents with the static create methods, and onHandleIntent dispatches them by action. Each step
 * calls setStatus, which keeps the status in the volatile field and also commits it to
 * SharedPreferences, and each outcome goes out as a local broadcast carrying the filename, the
 * playlist id or the status. The static currentPlaylist links the steps: a successful load or
 * expand replaces it, and expand and save read it, so a load (or setCurrentPlaylist) must come
 * first. A cancel is caught in onStartCommand on the main thread, which flags the loader or
 * expander the worker is running.
 */
package com.galberia.onerefoisimenes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582163975_1c53bd3c36_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix followed by "PlaylistManager.",
     * which is what getActionPrefix returns.
     */
    private static final String INTENT_ACTION_PREFIX = "com.galberia.onerefoisimenes.Audioplayer_1582163975_1c53bd3c36.";
        private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "PlaylistManager.action.LOAD";
        private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "PlaylistManager.action.EXPAND";
        private static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "PlaylistManager.action.SAVE";
        private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "PlaylistManager.action.CANCEL";
        private static final String INTENT_BROADCAST_PREFIX = INTENT_ACTION_PREFIX + "PlaylistManager.broadcast.";
        private static final String INTENT_BROADCAST_ERROR = INTENT_BROADCAST_PREFIX + "ERROR";
        private static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
        private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        private static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
        private static final String INTENT_EXTRA_PREFIX = "com.galberia.onerefoisimenes."
                + "PlaylistManager" + ".extra.";
    private static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    private static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    private static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The status is kept under this key in a private preferences file, so the static readers can
     * query it without a running service instance.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_CATEGORY = "com.galberia.onerefoisimenes." + "Audioplayer_1582163975_1c53bd3c36.PlaylistManager";

    /**
     * One day (24 × 60 × 60 × 1000 = 86400000 ms). It applies only when a load intent has no
     * max-age extra; createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_PLAYLIST_CACHE_MAX_AGE_MS = 86400000;

    /**
     * Last loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast helper uses it, so they work only after onCreate has run.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it and onDestroy on the main thread reads it;
     * error and not-loaded broadcasts report its value at send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These hold the job currently running so that onStartCommand and onDestroy, on the main
     * thread, can cancel it; savePlaylist reuses the loader field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this and nothing clears it, so after a cancel every later load in
     * this instance reports CANCELLED_LOADING and every expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audioplayer_1582163975_1c53bd3c36_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1582163975_1c53bd3c36_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist accept a cached file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context,
                Audioplayer_1582163975_1c53bd3c36_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Expands the current playlist from the given string arrays, one track per index, and saves
     * the result to fileName when saveAfterExpanding is set.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId, String fileName, boolean saveAfterExpanding) {
        Intent intent = new Intent(INTENT_ACTION_EXPAND, null, context,
                Audioplayer_1582163975_1c53bd3c36_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(INTENT_EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        intent.putExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * A cancel takes effect in onStartCommand; when the queued intent later reaches
     * onHandleIntent, it does nothing.
     */
    static Intent createCancelIntent(Context context) {
        return new Intent(INTENT_ACTION_CANCEL, null, context,
                Audioplayer_1582163975_1c53bd3c36_PlaylistManager.class);
    }

    /**
     * Returns the loaded playlist, or null with the status saying why (ERROR_LOADING, STALE or
     * NOT_FOUND). On a cancel the status stays LOADING and the caller reports it. On success
     * AudioService is told before onHandleIntent makes the playlist current.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before loading so a cancel from the main thread can reach it
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel is reported by onHandleIntent.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                // exceeds the limit and the result is STALE. A future timestamp gives a negative
                // age and is also stale. Any maxAge of 0 or less skips the check.
                final long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    final Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }

            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Gives UNKNOWN when no status has ever been stored; otherwise gives the last one setStatus
     * wrote from any instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_CATEGORY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX + "PlaylistManager" + ".";
    }

    /**
     * Lets another component install a playlist, so expand and save can run without a prior load.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast naming the
     * file, or ERROR_SAVING if writing throws.
     */
    private void savePlaylist(Playlist playlist, String outputFilename) {
        if (playlist == null || outputFilename == null || "".equals(outputFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy sees this loader while status is SAVING and
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, outputFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(outputFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(outputFilename, null);
                }
            }
        }
    }

    /**
     * Every status change writes both memory and preferences, so the instance and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String outputFilename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, outputFilename);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_CATEGORY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(prefKey, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                e.commit();
            }
        }
    }

    /**
     * The status extra is read here, so every caller sets the error status before calling this.
     * Filename and id are added only when non-null; expand errors pass only the id, and load and
     * save errors pass only the filename.
     */
    private void broadcastError(String intentFilename, String intentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (intentFilename != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, intentFilename);
        }
        if (intentPlaylistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, intentPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Because these read the stored status, they reflect the last status written, even after
        // the instance that wrote it has gone.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load or expand is flagged as cancelled when the service goes away, but a save
        // (status SAVING) is left alone so the write is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see it even when
                // the request fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // The default is used only when the extra is absent.
                final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_CACHE_MAX_AGE_MS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel check comes first, so a playlist read just before a cancel is
                    // dropped and never becomes current.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, for example STALE or
                        // NOT_FOUND, so receivers can tell an old cache from a missing file.
                        notLoadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }

            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The shared playlist is read once. If it is null, expansion ends in
                // ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // These fall back to 0 when missing, but getStringArray needs real
                    // string-array resource ids for all four.
                    int filesResId = intent.getIntExtra(
                            INTENT_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            INTENT_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(INTENT_EXTRA_FILENAME);
                    // Trace: an empty filename gives false. A null filename passes this test, and
                    // the save then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips the resource work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Expand 'virtual' playlist into discrete files
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title
                            );
                            // The expander is stored in the field before expand runs, so a cancel
                            // from the main thread can stop it mid-run.
                            if (expander != null) {
                                final String[] files = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps its creator, info, annotation and image.
                                expander.creator =
                                        playlist.creator;
                                expander.info =
                                        playlist.info;
                                expander.annotation =
                                        playlist.annotation;
                                expander.image =
                                        playlist.image;
                                expandedPlaylist = expander.expand(
                                        files, titles, descriptions,
                                        trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Cancellation is tested before success, so a result from a cancelled
                    // expansion is never made current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(
                                INTENT_EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // moving the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // A refused expand was already reported as cancelled above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // Reached when no playlist has been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // savePlaylist either sets SAVING again or replaces it with ERROR_SAVING on bad
                // input.
                setStatus(PlaylistStatus.SAVING);
                String outputFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, outputFilename);

            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before IntentService queues the intent, so a cancel takes
        // hold while the worker is still busy with an earlier request. The flags set here are what
        // loadPlaylist and onHandleIntent test, and super still queues the cancel intent itself.
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
