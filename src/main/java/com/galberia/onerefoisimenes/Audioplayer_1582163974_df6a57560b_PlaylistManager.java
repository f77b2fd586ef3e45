/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose extras carry the status name, the filename
 * and the playlist id. Callers build requests with the static create*Intent factories.
 * onStartCommand intercepts CANCEL on the main thread and flags the running loader or expander
 * through volatile fields, while onHandleIntent dispatches the other actions. Every status change
 * goes through setStatus, which also writes it to shared preferences so the static is* helpers can
 * read it without a service instance. A successfully loaded or expanded playlist becomes the
 * static currentPlaylist, which EXPAND and SAVE then read.
 */
package com.galberia.onerefoisimenes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galberia.onerefoisimenes.Playlist.PlaylistExpander;
import com.galberia.onerefoisimenes.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582163974_df6a57560b_PlaylistManager extends IntentService {
    /**
     * Static constants
     */
    private final static String ACTION_PREFIX = "com.galberia.onerefoisimenes.Audioplayer_1582163974_df6a57560b.PlaylistManager.";
    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named after the prefix
     * without its final separator.
     */
    private final static String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private final static String EXTRA_PREFIX = "com.galberia.onerefoisimenes.PlaylistManager.";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; this is the max age LOAD uses when the intent
     * carries no max-age extra.
     */
    private final static long ONE_DAY_AS_MILLISECS = 86400000L;

    /**
     * Here are the intent action names for the service's input intents
     */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Here are the extra names for the service's input intents
     */
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long; zero or a negative value disables the age check in loadPlaylist.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Each of these four extras holds a string-array resource id, and EXPAND reads them with a
     * default of 0.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These are the actions of the broadcast messages sent out by the service
     */
    private final static String BCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Sent by LOAD when nothing was cancelled but loadPlaylist returned null; it carries the
     * status and the filename.
     */
    public final static String BCAST_ACTION_PLAYLIST_NOT_LOADED = BCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BCAST_ACTION_PLAYLIST_LOADED = BCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public final static String BCAST_ACTION_PLAYLIST_EXPANDED = BCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BCAST_ACTION_PLAYLIST_SAVED = BCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public final static String BCAST_ACTION_ERROR = BCAST_ACTION_PREFIX + "ERROR";

    /**
     * Here are the extra names for the intents sent out by the service's broadcast messages
     */
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    //EXTRA_FILENAME may be reused here, see above
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Whether to cancel the current playlist operation
     */
    private volatile boolean cancelled;

    /**
     * Current loader
     */
    private volatile PlaylistLoader loader;

    /**
     * Current expander
     */
    private volatile PlaylistExpander expander;

    /**
     * Current status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The local broadcaster
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Immediate factory methods for creating input intents at the caller of the service
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit component intent, so it reaches this service; a max age of 0 means a saved
        // playlist of any age is accepted.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582163974_df6a57560b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Expands the current playlist from the given string-array resources, one track per index,
     * and saves the result to filename when saveAfterExpanding is set.
     */
    static Intent createExpandIntent(final Context context, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final String filename, final boolean saveAfterExpanding) {
        final Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1582163974_df6a57560b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    static Intent createCancelIntent(final Context context) {
        // Carries no extras; its effect happens in onStartCommand, before the intent is queued.
        return new Intent(ACTION_CANCEL, null, context, Audioplayer_1582163974_df6a57560b_PlaylistManager.class);
    }

    /**
     * Default constructor required by the framework.
     */
    public Audioplayer_1582163974_df6a57560b_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super(Audioplayer_1582163974_df6a57560b_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every result goes out through it, so results are
        // delivered only inside this app's process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so cancelling here reaches a load or expansion already running; this is why those fields
        // are volatile.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Never reset in this class, so later LOAD and EXPAND requests handled by the same
                // instance also report cancellation.
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, this.loader is the saving loader from savePlaylist, and it is left alone
        // so teardown does not mark the save cancelled.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.loader != null) {
                if(this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(this.expander != null) {
            if(this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0; the one-day default applies only to intents
                // without this extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_AS_MILLISECS);
                // A null or empty name skips loading and reports ERROR_LOADING with whatever
                // filename arrived.
                if((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading because a cancel can arrive mid-load; a cancelled
                    // expander left from an earlier EXPAND in this instance also counts.
                    if(this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            broadcastPlaylist(BCAST_ACTION_PLAYLIST_LOADED, playlist, filename);
                        } else {
                            // Here the status holds whichever of STALE, NOT_FOUND or ERROR_LOADING
                            // loadPlaylist set.
                            final Intent bcast = new Intent();
                            bcast.setAction(BCAST_ACTION_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, this.status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(bcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through.
                final Playlist playlist = currentPlaylist;
                final String playlistId;
                final Playlist expandedPlaylist;
                if(playlist != null) {
                    playlistId = playlist.id;

                    // Callers must supply all four ids; 0, the default when an extra is missing,
                    // names no resource, and getStringArray throws for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A missing filename gives null, and !"".equals(null) is true, so the flag
                    // alone decides; savePlaylist then reports ERROR_SAVING for the null name. An
                    // empty name "" disables saving.
                    final boolean saveAfterExpanding = (!"".equals(intent.getStringExtra(EXTRA_FILENAME)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if(this.cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if(playlist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field before expanding, so onStartCommand and
                            // onDestroy can cancel it midway.
                            this.expander = new PlaylistExpander(playlist.id, playlist.title);
                            if(this.expander != null) {
                                final String[] fileList = resources.getStringArray(filesResId);
                                final String[] titleList = resources.getStringArray(titlesResId);
                                final String[] descriptionList = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeList = resources.getStringArray(trackTypesResId);
                                this.expander.creator = playlist.creator;
                                this.expander.info = playlist.info;
                                this.expander.annotation = playlist.annotation;
                                this.expander.image = playlist.image;
                                // A null result with no cancellation leads to ERROR_EXPANDING
                                // below.
                                expandedPlaylist = this.expander.expand(fileList, titleList, descriptionList, trackTypeList).getPlaylist();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // When the cancelled branch above was taken, this.expander may still hold an
                    // earlier, cancelled expander, which repeats the cancel error; without one,
                    // nothing more is sent.
                    if((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Passes no filename; broadcastPlaylist also makes the expanded playlist
                        // current.
                        broadcastPlaylist(BCAST_ACTION_PLAYLIST_EXPANDED, expandedPlaylist, null);
                        if(saveAfterExpanding) {
                            // Saving comes after the EXPANDED broadcast, so receivers hear of the
                            // expansion before SAVED or a save error.
                            savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        }
                    } else if(!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    playlistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename
                // becomes ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                //already handled in onStartCommand
            }
        }
    }

    /**
     * Get the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any context even after this service is gone; it
     * reports the last status written, which stays until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Load a playlist from the given file; a playlist older than the maximum age (if positive) is not used
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Replaces any earlier loader, so cancel and onDestroy act on this one.
        this.loader = new PlaylistLoader();
        if(this.loader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not add to the
                // age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load falls through to return null without setting a status, and
                // onHandleIntent reports it; a failed one sets ERROR_LOADING.
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with a max of 86,400,000, a timestamp 5,000 ms before now gives an
                    // age of 5,000 and FRESH. A timestamp two days old gives STALE, and a
                    // timestamp in the future gives a negative age and also STALE.
                    final long age = now - this.loader.timestamp;
                    if((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        final Playlist playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent
                        // broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else if(this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(final FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it, so a missing file gets
                // its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch(final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Set the playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to the given file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any of the three checks failing reports ERROR_SAVING with the received filename, which
        // may be null.
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces this.loader with a loader wrapping the playlist, so onDestroy's SAVING
            // check protects this loader.
            this.loader = new PlaylistLoader(playlist);
            if(this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch(final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Defaults to UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException for a
     * stored name that matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preference, so broadcasts made after this call carry the
        // same status name.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Save the status into shared preferences, so that it can later be retrieved by this app from any context
     */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the change
                // once setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast the playlist with the given action
     */
    private void broadcastPlaylist(final String action, final Playlist playlist, final String filename) {
        if(playlist != null) {
            final Intent bcast = new Intent();
            bcast.setAction(action);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As a side effect, the broadcast playlist becomes current, which is what later EXPAND
            // and SAVE requests use.
            currentPlaylist = playlist;
            if(filename != null) {
                bcast.putExtra(EXTRA_FILENAME, filename);
            }
            // Only the id travels; receivers can fetch the playlist itself through
            // getCurrentPlaylist.
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(bcast);
        }
    }

    /**
     * Broadcast the confirmation that the playlist has been saved
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent bcast = new Intent();
        bcast.setAction(BCAST_ACTION_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(bcast);
    }

    /**
     * Broadcast an error
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bcast = new Intent();
        bcast.setAction(BCAST_ACTION_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell cancellation from failure by this name, e.g. CANCELLED_LOADING versus
        // ERROR_LOADING.
        bcast.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(bcast);
    }

    /**
     * Get the action prefix for broadcast messages
     */
    public static String getActionPrefix() {
        // Every ACTION_* and BCAST_ACTION_* constant starts with this prefix.
        return ACTION_PREFIX;
    }
}
