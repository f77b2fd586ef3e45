/*
 * Drives each of three playlist manager services through loading, expanding, saving, cancelling
 * and error paths. Their static factories, handlers and status readers are reached by reflection
 * through call(). Each manager keeps its current playlist in static state, set and read with
 * setCurrentPlaylist and getCurrentPlaylist. A single receiver collects every manager's broadcasts
 * into received. expect() flushes them, compares them with the wanted actions, checks the status
 * the manager stored, and empties the list for the next step. Expansion data comes from string
 * arrays named after each manager's class.
 */
package com.galberia.onerefoisimenes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drives each playlist manager as the host would: the service is built and each intent its
 * factories make is handed to onHandleIntent; broadcasts are caught on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The three job tests index this array, one test per manager.
     */
    private static final Class<?>[] MANAGERS = {
            Audioplayer_1582163973_88aa9ee485_PlaylistManager.class,
            Audioplayer_1582163974_df6a57560b_PlaylistManager.class,
            Audioplayer_1582163975_1c53bd3c36_PlaylistManager.class};
    /** The three managers share their extra keys. */
    private static final String EXTRA_STATUS = Audioplayer_1582163974_df6a57560b_PlaylistManager.EXTRA_STATUS;
    private static final String EXTRA_FILENAME = Audioplayer_1582163974_df6a57560b_PlaylistManager.EXTRA_FILENAME;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the broadcast action, with ":" and the status extra appended when one was
     * sent; expect() clears it after every check.
     */
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status adds no suffix, so an expand broadcast is recorded as just its
            // action, while a failed load ends in ":NOT_FOUND" and the like.
            final String status = intent.getStringExtra(EXTRA_STATUS);
            received.add(intent.getAction() + (status == null ? "" : ":" + status));
        }
    };

    @Before
    public void register() throws Exception {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> cls : MANAGERS) {
            for (String b : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
                // Four PLAYLIST_ actions and ERROR are registered under every manager's prefix. A
                // broadcast from the wrong manager is therefore still caught and shows up as a
                // mismatch in expect().
                filter.addAction(call(null, cls, "getActionPrefix") + "broadcast.PLAYLIST_" + b);
            }
            filter.addAction(call(null, cls, "getActionPrefix") + "broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void unregister() {
        // Unregistering keeps this test's receiver from collecting broadcasts after the test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadExpandSaveReload88aa() throws Exception {
        job(MANAGERS[0]);
    }

    @Test
    public void loadExpandSaveReloadDf6a() throws Exception {
        job(MANAGERS[1]);
    }

    @Test
    public void loadExpandSaveReload1c53() throws Exception {
        job(MANAGERS[2]);
    }

    /** No file: NOT_FOUND; expand from the app's arrays and save; the reload gives the same playlist. */
    private void job(Class<?> cls) throws Exception {
        final Object service = service(cls);
        // The same load intent is reused for the reload at the end.
        final Object load = call(null, cls, "createLoadIntent", app, "list");
        call(service, cls, "onHandleIntent", load);
        expect(cls, PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED:NOT_FOUND");

        // Expansion adds tracks to the current playlist, so the seed is set first. The filename
        // "list" makes the manager save afterwards, which gives EXPANDED then SAVED.
        call(null, cls, "setCurrentPlaylist", seed());
        call(service, cls, "onHandleIntent", expandIntent(cls, "list"));
        expect(cls, PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        final Playlist expanded = (Playlist) call(null, cls, "getCurrentPlaylist");

        final Resources res = app.getResources();
        final String[][] arrays = new String[4][];
        final String[] kinds = {"titles", "descriptions", "files", "track_types"};
        for (int k = 0; k < 4; k++) {
            arrays[k] = res.getStringArray(arrayId(cls, kinds[k]));
        }
        // The first line is the seed: creator holds a real tab, info and image are null, and
        // annotation is empty. The reload must keep the tab and tell the empty annotation apart
        // from the nulls. Each following line joins title, description, file and track type from
        // the same index of the four arrays.
        String want = "p1|Walks|Ann\tLee|null||null";
        // The titles array sets the track count, so the four arrays must be the same length.
        for (int i = 0; i < arrays[0].length; i++) {
            want += "\n" + arrays[0][i] + "|" + arrays[1][i] + "|" + arrays[2][i] + "|" + arrays[3][i];
        }
        assertEquals(want, describe(expanded));

        // Clearing the current playlist and using a new service makes the reload come from the
        // saved file rather than from memory. With no max-age extra the result is FRESH.
        call(null, cls, "setCurrentPlaylist", (Object) null);
        call(service(cls), cls, "onHandleIntent", load);
        expect(cls, PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        assertEquals(want, describe((Playlist) call(null, cls, "getCurrentPlaylist")));
    }

    @Test
    public void staleAndMalformedFilesAreNotLoaded() throws Exception {
        for (Class<?> cls : MANAGERS) {
            // The file is dated two days back, 172,800,000 ms, while the load allows one day,
            // 86,400,000 ms, so it must be reported STALE.
            new Playlist.PlaylistLoader(seed()).save(app, "old");
            app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            final Intent load = ((Intent) call(null, cls, "createLoadIntent", app, "old"))
                    .putExtra(Audioplayer_1582163974_df6a57560b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            call(service(cls), cls, "onHandleIntent", load);
            expect(cls, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED:STALE");

            // A track line with a field missing: the loader fails without throwing.
            try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
                out.write((Playlist.PlaylistLoader.HEADER + "\np1\tWalks\t\t\t\t\nt\td\thttps://media.example.org/a.mp3\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            // The manager must report ERROR_LOADING for the bad file and send NOT_LOADED, not an
            // ERROR broadcast.
            call(service(cls), cls, "onHandleIntent", call(null, cls, "createLoadIntent", app, "bad"));
            expect(cls, PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED:ERROR_LOADING");
        }
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        // The file is saved once, and every manager loads the same "list".
        new Playlist.PlaylistLoader(seed()).save(app, "list");
        for (Class<?> cls : MANAGERS) {
            final Object service = service(cls);
            ((Service) service).onStartCommand((Intent) call(null, cls, "createCancelIntent", app), 0, 1);
            call(service, cls, "onHandleIntent", call(null, cls, "createLoadIntent", app, "list"));
            expect(cls, PlaylistStatus.CANCELLED_LOADING, "ERROR:CANCELLED_LOADING");

            call(null, cls, "setCurrentPlaylist", seed());
            call(service, cls, "onHandleIntent", expandIntent(cls, "list"));
            expect(cls, PlaylistStatus.CANCELLED_EXPANDING, "ERROR:CANCELLED_EXPANDING");
        }
    }

    @Test
    public void saveWithoutPlaylistOrFilenameFails() throws Exception {
        for (Class<?> cls : MANAGERS) {
            call(null, cls, "setCurrentPlaylist", (Object) null);
            // The save intent is built by hand from the prefix and "action.SAVE". With no current
            // playlist the save fails with ERROR_SAVING.
            final Intent save = new Intent(call(null, cls, "getActionPrefix") + "action.SAVE")
                    .putExtra(EXTRA_FILENAME, "list");
            call(service(cls), cls, "onHandleIntent", save);
            expect(cls, PlaylistStatus.ERROR_SAVING, "ERROR:ERROR_SAVING");

            call(null, cls, "setCurrentPlaylist", seed());
            // With a null filename the expansion still succeeds and broadcasts EXPANDED, and only
            // the save that follows fails.
            call(service(cls), cls, "onHandleIntent", expandIntent(cls, null));
            expect(cls, PlaylistStatus.ERROR_SAVING, "PLAYLIST_EXPANDED", "ERROR:ERROR_SAVING");
        }
    }

    private static Playlist seed() {
        // The tab in creator and the empty annotation test how the saved fields survive a reload;
        // info and image stay null.
        final Playlist playlist = new Playlist("p1", "Walks");
        playlist.creator = "Ann\tLee";
        playlist.annotation = "";
        return playlist;
    }

    private static String describe(Playlist p) {
        // String concatenation prints null fields as "null", which is how they appear in want.
        String text = p.id + "|" + p.title + "|" + p.creator + "|" + p.info + "|" + p.annotation + "|" + p.image;
        for (AudioItem t : p.tracks) {
            text += "\n" + t.title + "|" + t.description + "|" + t.path + "|" + t.trackType;
        }
        return text;
    }

    private int arrayId(Class<?> cls, String kind) {
        // For example, Audioplayer_1582163974_df6a57560b_PlaylistManager becomes
        // "audioplayer_1582163974_df6a57560b", so its titles array is looked up as
        // "audioplayer_1582163974_df6a57560b_titles".
        final String player = cls.getSimpleName().replace("_PlaylistManager", "").toLowerCase(Locale.ROOT);
        return app.getResources().getIdentifier(player + "_" + kind, "array", app.getPackageName());
    }

    private Object expandIntent(Class<?> cls, String filename) throws Exception {
        // Array ids are passed in the order files, titles, descriptions, track types, followed by
        // the filename and true.
        return call(null, cls, "createExpandIntent", app, arrayId(cls, "files"), arrayId(cls, "titles"),
                arrayId(cls, "descriptions"), arrayId(cls, "track_types"), filename, true);
    }

    private Object service(Class<?> cls) {
        // create() runs onCreate only, and onHandleIntent is then called directly, so each job
        // runs on the test thread.
        return Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
    }

    private void expect(Class<?> cls, PlaylistStatus status, String... broadcasts) throws Exception {
        // Local broadcasts are delivered through the main looper, so idling it first delivers
        // everything the handler queued.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> want = new ArrayList<>();
        for (String b : broadcasts) {
            want.add(call(null, cls, "getActionPrefix") + "broadcast." + b);
        }
        assertEquals(want, received);
        // readStatus reads back the status the manager stored for the app, so the stored result is
        // checked along with the broadcasts.
        assertEquals(status, call(null, cls, "readStatus", app));
        received.clear();
    }

    /** Calls the manager's static or protected method of that name, as its own package may. */
    private static Object call(Object target, Class<?> cls, String name, Object... args) throws Exception {
        // The first declared method with a matching name and argument count is used. Parameter
        // types are not checked, so overloads of equal arity would be ambiguous. A null target
        // serves the static methods.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // Method.invoke wraps anything the method throws in an InvocationTargetException,
                // so failures surface wrapped in it.
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
