package com.galberia.onerefoisimenes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * What the three player screens share: the track list of the screen's playlist, which comes
 * through the screen's PlaylistManager, and per track Download, Cancel and Delete through
 * AudioCacheService; on screens that offer them, Info (dialog 3 while the tag is read, then
 * dialog 2) and Report.
 */
abstract class AudioPlayerActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String CACHE_BROADCAST_PREFIX = "com.galberia.onerefoisimenes.AudioCache.broadcast.";

    private final String actionPrefix;
    private final String cacheFilename;
    private final int titleResId;
    private final boolean offersTrackInfo;

    /** Null until the service is bound. */
    AudioCacheService cacheService;
    private ArrayAdapter<AudioItem> adapter;
    /** Text of the track info dialog, composed by updateTrackInfoText. */
    private String trackInfoText = "";
    private AlertDialog trackInfoDialog;
    private ProgressDialog trackInfoProgress;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Tested before the prefix test, which this action would also pass: with no loaded
            // playlist, one is built from the screen's arrays.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (action.startsWith(actionPrefix)) {
                adapter.clear();
                if (currentPlaylist() != null) {
                    adapter.addAll(currentPlaylist().tracks);
                }
            } else {
                // Cache broadcasts change only per-row state, so the rows are just redrawn.
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Rows are redrawn because before binding they showed an empty state.
            cacheService.switchFile(cacheFilename);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * @param actionPrefix    the action prefix of the screen's PlaylistManager
     * @param cacheFilename   the screen's AudioCacheService file
     * @param titleResId      the screen's title, also its playlist's title
     * @param offersTrackInfo whether the rows offer Info and Report
     */
    AudioPlayerActivity(final String actionPrefix, final String cacheFilename, final int titleResId,
                        final boolean offersTrackInfo) {
        this.actionPrefix = actionPrefix;
        this.cacheFilename = cacheFilename;
        this.titleResId = titleResId;
        this.offersTrackInfo = offersTrackInfo;
    }

    /** Sends the manager's load intent for the screen's playlist file. */
    abstract void loadPlaylist();

    /** Makes a new playlist current and sends the manager's expand intent for the screen's arrays. */
    abstract void expandPlaylist();

    /** Sends the manager's cancel intent while it is loading or expanding. */
    abstract void cancelPlaylistLoad();

    /** The manager's current playlist. */
    abstract Playlist currentPlaylist();

    /** The Info result for a cached file; null where Info is not offered. */
    TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
        return null;
    }

    /** The Info result for a track with no cached file. */
    Runnable newNoTrackInfoRunnable(final AudioItem item) {
        return null;
    }

    /** The Info result when the cached file cannot be read. */
    Runnable newTrackInfoErrorRunnable() {
        return null;
    }

    /** The Report listener. */
    TrackResultFetcher.ResultListener newResultListener(final AudioItem item) {
        return null;
    }

    /** Whether the info fields are filled in for dialog 2. */
    boolean isTrackInfoReady() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleResId);
        setContentView(R.layout.audio_player);
        adapter = new TrackAdapter();
        ((ListView) findViewById(R.id.track_list)).setAdapter(adapter);

        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(actionPrefix + "broadcast." + name);
        }
        for (final String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED"}) {
            filter.addAction(CACHE_BROADCAST_PREFIX + name);
        }
        // Senders add CATEGORY_DEFAULT, and an intent matches only if the filter lists all of its
        // categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The receiver is registered before the load starts, so the result broadcast cannot be
        // missed.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        loadPlaylist();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so a late broadcast cannot touch the adapter while the screen is
        // torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        cancelPlaylistLoad();
        super.onDestroy();
    }

    @Override
    public void onClick(final View view) {
        final AudioItem item = (AudioItem) view.getTag();
        final int id = view.getId();
        // Info and Report work without the service; the track then has no cached path.
        if (id == R.id.track_info) {
            showTrackInfo(item);
        } else if (id == R.id.track_report) {
            new TrackResultFetcher(cachedPath(item), newResultListener(item)).fetch();
        } else if (cacheService == null) {
            return;
        } else if (id == R.id.track_download) {
            cacheService.downloadItem(item.path);
        } else if (id == R.id.track_cancel) {
            cacheService.cancelDownload(item.path);
        } else if (id == R.id.track_delete) {
            cacheService.deleteItem(item.path);
        }
    }

    /** The track's cached file, or null when it has none. */
    private String cachedPath(final AudioItem item) {
        return ((cacheService != null) && cacheService.isStored(item.path)) ? cacheService.getItemPath(item.path) : null;
    }

    /**
     * Shows dialog 3 while the tag of the track's cached file is read on a new thread, then runs
     * the matching Info result on the main thread.
     */
    private void showTrackInfo(final AudioItem item) {
        // The callbacks are made on the main thread before the worker starts; the tag is read on
        // the worker, and every result goes back through runOnUiThread.
        showDialog(3);
        final String path = cachedPath(item);
        final TrackInfoCallback callback = newTrackInfoCallback(item);
        final Runnable noFile = newNoTrackInfoRunnable(item);
        final Runnable error = newTrackInfoErrorRunnable();
        new Thread(() -> {
            if (path == null) {
                runOnUiThread(noFile);
                return;
            }
            try {
                final TrackInfo info = TrackInfo.read(path);
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (final IOException | UnsupportedTagException | InvalidDataException e) {
                runOnUiThread(error);
            }
        }).start();
    }

    /** Shows a track's report. */
    void showTrackResult(final AudioItem item, final TrackResult result) {
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setMessage(getString(R.string.track_report, result.lengthInSeconds, result.bitrate, result.sampleRate))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Ends the progress shown while the tag is read. */
    void dismissTrackInfoProgress() {
        if (trackInfoProgress != null) {
            trackInfoProgress.dismiss();
            trackInfoProgress = null;
        }
    }

    /** Puts the composed text into dialog 2, if it exists and the info is ready. */
    void prepareTrackInfoDialog() {
        if ((trackInfoDialog != null) && isTrackInfoReady()) {
            trackInfoDialog.setMessage(trackInfoText);
        }
    }

    /** "label: value", or "" for an empty value. */
    final String field(final int labelResId, final String value) {
        // E.g. label "Artist: %1$s" with "X" gives "Artist: X"; null or "" gives "".
        return TextUtils.isEmpty(value) ? "" : getString(labelResId, value);
    }

    /** Joins the non-empty lines into the text of dialog 2. */
    final void setTrackInfoText(final String... lines) {
        final StringBuilder text = new StringBuilder();
        for (final String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                // Newlines go only between non-empty lines: ("A", "", "B") gives "A\nB".
                text.append((text.length() > 0) ? "\n" : "").append(line);
            }
        }
        trackInfoText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // showDialog calls this only the first time for an id, so dialog 2 is kept and later text
        // goes in through prepareTrackInfoDialog.
        if (id == 3) {
            trackInfoProgress = new ProgressDialog(this);
            trackInfoProgress.setIndeterminate(true);
            trackInfoProgress.setMessage(getString(R.string.reading_track_info));
            return trackInfoProgress;
        }
        // Before the info is ready, the superclass returns no dialog for 2.
        if ((id == 2) && isTrackInfoReady()) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * One row per track: its title and cache state and its buttons.
     */
    private final class TrackAdapter extends ArrayAdapter<AudioItem> {
        private final int[] buttonIds = {R.id.track_download, R.id.track_cancel, R.id.track_delete, R.id.track_info, R.id.track_report};

        TrackAdapter() {
            super(AudioPlayerActivity.this, 0);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A reused row may have shown another track, so every field, tag and listener is set
            // again.
            final View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.audio_track_row, parent, false);
            final AudioItem item = getItem(position);
            ((TextView) row.findViewById(R.id.track_title)).setText(item.title);
            ((TextView) row.findViewById(R.id.track_state)).setText((cacheService != null) ? String.valueOf(cacheService.getItem(item.path).state) : "");
            for (final int id : buttonIds) {
                final View button = row.findViewById(id);
                button.setTag(item);
                button.setOnClickListener(AudioPlayerActivity.this);
            }
            final int visibility = offersTrackInfo ? View.VISIBLE : View.GONE;
            row.findViewById(R.id.track_info).setVisibility(visibility);
            row.findViewById(R.id.track_report).setVisibility(visibility);
            return row;
        }
    }
}
