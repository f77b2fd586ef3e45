/*
 * Runs AudioCacheService under Robolectric the way the app uses it. An embedded HttpServer answers
 * every path with the body "audio of <path>" and picks the status and content type from the path.
 * A local-broadcast receiver records each cache broadcast as its bare action plus selected extras.
 * Each test calls service methods and then uses host() or idle() to let the started services and
 * the main-looper posts finish. It then checks the recorded broadcasts, the cache items, the files
 * on disk and the saved cache files. One test drives AudioCacheMap directly, for eviction and
 * merging.
 */
package com.galberia.onerefoisimenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService as a screen would, playing the host's part for the services it starts:
 * each recorded intent is handed to a built service's onHandleIntent. Tracks come from an HTTP
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every cache broadcast action; the receiver cuts it off, so a recorded entry starts
     * with the bare action, such as "DOWNLOADED".
     */
    private static final String B = "com.galberia.onerefoisimenes.AudioCache.broadcast.";
    /**
     * Prefix of the intent extras that the receiver and the updater test read.
     */
    private static final String X = "com.galberia.onerefoisimenes.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getAction().substring(B.length());
            for (String extra : new String[]{"FROM_URI", "FILENAME", "FILE"})
                if (intent.getStringExtra(X + extra) != null)
                    what += " " + intent.getStringExtra(X + extra);
            received.add(what);
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it stays
     * null while no request has reached the server.
     */
    private volatile String accept;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // A path ending in ".html" is served as text/html, and anything else as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with "/missing" get 404, all others 200; the fixed body length is
            // sent as the content length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(B + b);
        // An intent matches a filter only when each of its categories is in the filter, so adding
        // the default category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but never started; tests call its methods directly, and tearDown
        // destroys it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Robolectric's AsyncTasks then run synchronously on the thread that executes them, so
        // their work is done when the calling line returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Runs every task posted to the main looper, such as results that handlers post back from
     * worker threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    /** Plays the host: each recorded service is built and handed its intent, until none is left. */
    private void host() throws Exception {
        idle();
        // onHandleIntent is protected, so it is looked up on IntentService and made accessible;
        // invoke still dispatches to each subclass's override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The looper is idled after each intent, so that callbacks posted while handling it can
        // start more services; the loop ends only when no recorded intent is left.
        for (Intent intent; (intent = next()) != null; idle()) {
            ServiceController<? extends Service> started = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
                    intent).create();
            // Each service is built fresh for one intent and destroyed afterwards, like an
            // IntentService that stops once its queue is empty.
            handle.invoke(started.get(), intent);
            started.destroy();
        }
    }

    private String download(String name) throws Exception {
        String key = base + name;
        // Asserts that the download was accepted; without an active network downloadItem returns
        // false (see noNetworkRefusesDownload).
        assertTrue(service.downloadItem(key));
        host();
        return key;
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsTrackIntoCache() throws Exception {
        String key = download("song.mp3");

        // Exactly one broadcast is expected, naming the key as FROM_URI; the stored file must lie
        // under the cache directory, end in ".mp3" and hold the server's body.
        assertEquals(List.of("DOWNLOADED " + key), received);
        CacheItem item = service.getItem(key);
        assertTrue(item.stored);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.path.startsWith(service.getCacheDirectory()) && item.path.endsWith(".mp3"));
        assertEquals("audio of /song.mp3", text(new File(item.path)));
        assertEquals("audio/*", accept);
    }

    @Test
    public void cancelStopsQueuedDownload() throws Exception {
        String key = base + "cancelled.mp3";
        service.downloadItem(key);
        Intent download = next();
        // cancelDownload records a second FileDownloader intent, which next() then returns.
        service.cancelDownload(key);

        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The cancel is delivered through onStartCommand before the recorded download is handled.
        // No request reaching the server (accept stays null) shows the download saw the cancel
        // before connecting.
        downloader.onStartCommand(next(), 0, 1);
        downloader.onHandleIntent(download);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(key).state);
        assertFalse(new File(service.getItemPath(key)).exists());
        assertNull(accept);
    }

    @Test
    public void deletesStoredItem() throws Exception {
        String key = download("deleted.mp3");
        String path = service.getItemPath(key);
        // Drops the DOWNLOADED broadcast so only the delete's broadcast is checked.
        received.clear();

        assertTrue(service.deleteItem(key));
        idle();

        assertEquals(List.of("DELETED " + key), received);
        assertFalse(new File(path).exists());
        assertFalse(service.isStored(key));

        // A delete that ends after the service is destroyed is still reported.
        String late = download("late.mp3");
        received.clear();
        assertTrue(service.deleteItem(late));
        // The service is destroyed before the looper runs the delete's result, so the broadcast
        // must still come after destruction.
        controller.destroy();
        idle();
        assertEquals(List.of("DELETED " + late), received);
    }

    @Test
    public void savesThenLoadsCacheFile() throws Exception {
        // Switching the file may start services; host runs them before anything is downloaded.
        service.switchFile("saved.cache");
        host();
        String key = download("kept.mp3");
        received.clear();

        // A SAVE_CACHE start writes the current map to "saved.cache", where each item is a line
        // starting with its key and a tab.
        service.onStartCommand(new Intent("com.galberia.onerefoisimenes.AudioCache.action.SAVE_CACHE"), 0, 1);
        host();
        assertEquals(List.of("SAVED saved.cache"), received);
        assertTrue(text(app.getFileStreamPath("saved.cache")).contains(key + "\t"));

        // Keeps the registered map so that after LOAD_CACHE a different map object is required
        // under the same name, still holding the key.
        AudioCacheMap saved = AudioCacheService.findCache("saved.cache");
        service.onStartCommand(new Intent("com.galberia.onerefoisimenes.AudioCache.action.LOAD_CACHE"), 0, 2);
        host();
        // received is not cleared after the save, so both broadcasts are listed in order.
        assertEquals(List.of("SAVED saved.cache", "LOADED saved.cache"), received);
        assertNotSame(saved, AudioCacheService.findCache("saved.cache"));
        assertTrue(service.isStored(key));
    }

    @Test
    public void switchesFileSavingTheOutgoingOne() throws Exception {
        service.switchFile("first.cache");
        String key = download("first.mp3");

        service.switchFile("second.cache");
        host();
        // After the switch the key is absent from the current map, but the outgoing file on disk
        // holds its line.
        assertFalse(service.hasItem(key));
        assertTrue(text(app.getFileStreamPath("first.cache")).contains(key + "\t"));

        service.switchFile("first.cache");
        // No host() runs after switching back, yet the key already counts as stored.
        assertTrue(service.isStored(key));
    }

    @Test
    public void mergesAndDeletesAnotherFile() throws Exception {
        service.switchFile("other.cache");
        String other = download("other.mp3");
        service.switchFile("main.cache");
        String own = download("own.mp3");
        received.clear();

        // Merges "other.cache" into the current "main.cache" map; one LOADED broadcast names the
        // merged file.
        service.mergeAndDeleteCache("other.cache");
        host();

        assertEquals(List.of("LOADED other.cache"), received);
        assertTrue(service.isStored(other) && service.isStored(own));
        // The merged file is deleted from disk and from the registry.
        assertFalse(app.getFileStreamPath("other.cache").exists());
        assertNull(AudioCacheService.findCache("other.cache"));
        // Merging a file that no longer exists starts no service.
        service.mergeAndDeleteCache("other.cache");
        assertNull(next());
    }

    @Test
    public void updaterRecordsDownloadForAnotherCacheFile() throws Exception {
        service.switchFile("earlier.cache");
        host();
        String key = base + "late.mp3";
        service.downloadItem(key);
        // The download intent is recorded while "earlier.cache" is current, then the file is
        // switched before it is handled.
        Intent download = next();
        service.switchFile("later.cache");
        host();
        received.clear();

        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(download);
        host();

        assertEquals("DOWNLOADED " + key, received.get(0));
        // The late result goes to the map registered for "earlier.cache", not to the current one.
        // That file gets the line key, TO_PATH, true, DOWNLOADED, separated by tabs.
        assertFalse(service.hasItem(key));
        assertTrue(AudioCacheService.findCache("earlier.cache").isStored(key));
        assertTrue(text(app.getFileStreamPath("earlier.cache"))
                .contains(key + "\t" + download.getStringExtra(X + "TO_PATH") + "\ttrue\tDOWNLOADED"));
    }

    @Test
    public void cancelAndFailureAfterASwitchEndTheNotification() throws Exception {
        service.switchFile("earlier.cache");
        host();
        String cancelled = base + "cancelled.mp3";
        String missing = base + "missing.mp3";
        service.downloadItem(cancelled);
        Intent download = next();
        service.cancelDownload(cancelled);
        // The cancel intent recorded by cancelDownload is kept so it can be delivered through
        // onStartCommand.
        Intent cancel = next();
        service.downloadItem(missing);
        Intent failing = next();
        service.switchFile("later.cache");
        host();
        received.clear();

        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        downloader.onHandleIntent(failing);
        idle();

        // Only the 404 failure is broadcast; the cancelled download adds no broadcast.
        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith("ERROR HTTP 404"));
        assertFalse(service.isDownloadPending(cancelled));
        assertFalse(service.isDownloadPending(missing));
        assertFalse(service.hasItem(cancelled) || service.hasItem(missing));
        // With both downloads ended, no pending download, item or foreground notification is left.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void mapEvictsLeastRecentlyUsedAndMerges() throws IOException {
        List<String> deletes = new ArrayList<>();
        // Capacity 2; the listener records each deletion as "key ok", where ok tells whether the
        // stored path was removed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deletes.add(key + " " + ok));
        File file = File.createTempFile("track", ".mp3");
        // A non-empty directory stands in as a stored path whose deletion fails.
        File busy = Files.createTempDirectory("busy").toFile();
        new File(busy, "inside").createNewFile();
        map.setPath("a", file.getPath());
        map.setStored("a", true);
        map.setPath("b", busy.getPath());
        map.setStored("b", true);
        // Reading a's state makes it more recently used than b.
        map.getState("a");

        // Adding c makes three items and evicts the least recently used, b, whose delete fails ("b
        // false"). Adding d then evicts a, whose file is deleted ("a true").
        map.setState("c", CacheItem.CacheState.READY);
        map.setState("d", CacheItem.CacheState.READY);

        assertEquals(List.of("b false", "a true"), deletes);
        assertFalse(file.exists() || map.hasItem("a") || map.hasItem("b"));

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setPath("d", "theirs");
        other.setPath("e", "new");
        other.setStored("e", true);
        map.merge(other);
        // For a key both maps hold, d keeps this map's own path rather than other's "theirs".
        assertEquals("", map.getPath("d"));
        // e arrives with its path and stored flag, and getKey finds it by that path. c, the least
        // recently used, is gone once e joins a map of capacity 2.
        assertEquals("e", map.getKey("new"));
        assertTrue(map.isStored("e") && !map.hasItem("c"));
    }

    @Test
    public void downloaderRefusesHttpErrorsAndHtml() throws Exception {
        // The server returns 404 for this path.
        String missing = download("missing.mp3");
        // The server serves this path as text/html with status 200.
        String page = download("page.html");

        assertEquals(2, received.size());
        assertTrue(received.get(0).startsWith("ERROR HTTP 404"));
        // Both failures are broadcast as ERROR with their reason, in the order the downloads ran.
        assertTrue(received.get(1).startsWith("ERROR Unacceptable content type text/html"));
        for (String key : new String[]{missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(key).state);
            // Each failed item is left in state ERROR with no file at its path.
            assertFalse(new File(service.getItemPath(key)).exists());
        }
    }

    @Test
    public void noNetworkRefusesDownload() {
        // With no active network, downloadItem refuses, starts no service and shows no foreground
        // notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        assertFalse(service.downloadItem(base + "offline.mp3"));
        assertNull(next());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
