package com.galberia.onerefoisimenes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Audioplayer_1582163973_88aa9ee485_PlaylistManager extends IntentService {

  /**
   * Name of the shared preferences where the status is stored.
   */
  private static final String PREFERENCES_NAME =
      "com.galberia.onerefoisimenes.Audioplayer_1582163973_88aa9ee485.PlaylistManager";
  /**
   * Action names start with the preferences name, but extra keys use a shorter prefix, so the two
   * cannot be derived from each other.
   */
  private static final String ACTIONPREFIX = PREFERENCES_NAME + '.';
  private static final String EXTRAPREFIX = "com.galberia.onerefoisimenes.PlaylistManager.";
  /**
   * Broadcast signalling that the playlist has been loaded.
   */
  public static final String PLAYLIST_LOADED_BROADCAST = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";

  /**
   * Sent when loading ends with no playlist and no cancellation, for example a stale or missing
   * file; it carries EXTRA_STATUS and EXTRA_FILENAME.
   */
  public static final String PLAYLIST_NOT_LOADED_BROADCAST =
      ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Broadcast signalling that the playlist has been expanded.
   */
  public static final String PLAYLIST_EXPANDED_BROADCAST =
      ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
  /**
   * Broadcast signalling that the playlist has been saved.
   */
  public static final String PLAYLIST_SAVED_BROADCAST = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Broadcast signalling something went wrong while trying to load, expand or save a playlist.
   */
  public static final String ERROR_BROADCAST = ACTIONPREFIX + "broadcast.ERROR";
  /**
   * Used in {@link #readStatus(ContextWrapper)} to retrieve the status from the shared preferences.
   */
  public static final String STATUS = "STATUS";
  /**
   * Name of the current {@link PlaylistStatus}, sent with error and not-loaded broadcasts.
   */
  public static final String EXTRA_STATUS = EXTRAPREFIX + "extra.STATUS";
  private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
  private static final String EXTRA_FILES_RES_ID = EXTRAPREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACKTYPES_RES_ID = EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";
  /**
   * Maximum age of the file, in milliseconds; past it, the playlist is not loaded. 0 means no
   * limit.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";
  /**
   * The name of the playlist file.
   * <p>
   * Mandatory for {@link #ACTION_LOAD} and {@link #ACTION_SAVE}.
   */
  private static final String EXTRA_FILENAME = EXTRAPREFIX + "extra.FILENAME";
  /**
   * If the playlist is expanded and the argument of this flag is true, save it immediately after
   * expansion to the file named in EXTRA_FILENAME.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * The playlist ID of the loaded or expanded playlist. In {@link #ERROR_BROADCAST}, only present
   * when known.
   */
  private static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "extra.PLAYLIST_ID";
  /**
   * Static, so it outlives each service instance and is shared by every caller of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  @SuppressWarnings("WeakerAccess")
  private static Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander expander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the value kept in shared preferences; error and not-loaded broadcasts read this field,
   * not the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Builds an intent that loads the playlist from the given file, whatever its age.
   *
   * @param context  Context
   * @param filename Filename.
   * @return Intent to load the playlist with the given filename.
   */
  @SuppressWarnings("WeakerAccess")
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null,
                                   context, Audioplayer_1582163973_88aa9ee485_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check, so the file loads however old it is.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Builds an intent that expands the current playlist from string-array resources, one track
   * per index.
   *
   * @param context            Context
   * @param filesResId         Array of the tracks' http(s) URLs.
   * @param titlesResId        Array of the tracks' titles.
   * @param descriptionsResId  Array of the tracks' descriptions.
   * @param trackTypesResId    Array of the tracks' types.
   * @param filename           File to save the expanded playlist to.
   * @param saveAfterExpanding Whether to save the expanded playlist to filename.
   * @return Intent to expand the current playlist.
   */
  static Intent createExpandIntent(final Context context, final int filesResId,
                                   final int titlesResId, final int descriptionsResId,
                                   final int trackTypesResId, final String filename,
                                   final boolean saveAfterExpanding) {
    Intent expandIntent = new Intent(ACTION_EXPAND, null,
                                     context, Audioplayer_1582163973_88aa9ee485_PlaylistManager.class);
    expandIntent.putExtra(EXTRA_FILES_RES_ID, filesResId);
    expandIntent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
    expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
    expandIntent.putExtra(EXTRA_TRACKTYPES_RES_ID, trackTypesResId);
    expandIntent.putExtra(EXTRA_FILENAME, filename);
    expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
    return expandIntent;
  }

  /**
   * Builds an intent that cancels the running load or expansion.
   *
   * @param context Context
   * @return Intent to cancel.
   */
  static Intent createCancelIntent(final Context context) {
    return new Intent(ACTION_CANCEL, null,
                      context, Audioplayer_1582163973_88aa9ee485_PlaylistManager.class);
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed; status is set
   * in each case except cancelled reads, which onHandleIntent reports.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    storage = new Playlist.PlaylistLoader();
    Playlist retval = null;
    if (storage != null) {
      try {
        // Taken before reading, so the time spent reading does not count toward the file's age.
        final long now = System.currentTimeMillis();
        storage.load(this, filename);
        if (!storage.isCancelled() && !storage.hasFailed()) {
          final long fileAge = now - storage.timestamp;
          // A negative age means the file's modification time is in the future; with a limit set,
          // this counts as stale too.
          if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            retval = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(retval);
          }
        } else if (storage.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return retval;
  }

  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS)) {
      // valueOf throws if the stored name is no longer a PlaylistStatus constant.
      retval = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return retval;
  }

  @SuppressWarnings({"unused"})
  public Audioplayer_1582163973_88aa9ee485_PlaylistManager() {
    super(Audioplayer_1582163973_88aa9ee485_PlaylistManager.class.getSimpleName());
  }

  @SuppressWarnings("unused")
  public static String getActionPrefix() {
    return ACTIONPREFIX;
  }

  @SuppressWarnings("WeakerAccess")
  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  private void savePlaylist(final Playlist playlistToSave, final String filename) {
    // A null or empty filename, or a null playlist, skips the write and falls through to
    // ERROR_SAVING.
    if (playlistToSave != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistLoader(playlistToSave);
      if (storage == null) {
        return;
      }
      try {
        storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here keeps the success path from reaching the error broadcast below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field and the stored preference in step; both are needed because static helpers only
   * see the preference.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(STATUS, newStatus);
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void putStatus(String preference, final PlaylistStatus newStatus) {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                                                         Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(preference, newStatus.name());
        // commit() writes synchronously, so readStatus from another component sees the new status
        // at once.
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_BROADCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status current at send time, so callers must set the error status before calling
    // this.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @SuppressWarnings("unused")
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @param contextWrapper A context to read the current {@link PlaylistStatus} stored in the shared
   *                       preferences.
   * @return true if it's expanding
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not interrupted on destroy, so the file is not left half written.
    if (status != PlaylistStatus.SAVING) {
      if (storage != null && (storage.isPending() || storage.isRunning())) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the default limit is one day: 24 * 60 * 60 * 1000 = 86,400,000
        // ms.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist newPlaylist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist came back.
          if (cancelled || (storage != null && storage.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced only on a successful load, just before the
            // broadcast.
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null) {
          final String playlistId = oldPlaylist.id;
          // A missing resource id stays 0, and getStringArray(0) throws
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
                                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist newPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          } else if (oldPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                                       oldPlaylist.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.info = oldPlaylist.info;
                expander.image = oldPlaylist.image;
                expander.creator = oldPlaylist.creator;
                expander.annotation = oldPlaylist.annotation;
                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
              }
            }
          }
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The old playlist is passed here, before currentPlaylist is replaced by the expanded
            // one.
            AudioService.onPlaylistExpanded(oldPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Saving happens after the expanded broadcast, so listeners receive EXPANDED first and
            // then SAVED or ERROR.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          } else if (!cancelled) {
            // A refused expand was already reported as cancelled above.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again and handles a null playlist or filename by reporting
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Cancel runs here on the main thread because onHandleIntent queues intents and would only
        // see it after the current job ends.
        cancelled = true;
        if (storage != null) {
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The cancel intent is still handed to super, which queues it; onHandleIntent ignores it
        // there.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
