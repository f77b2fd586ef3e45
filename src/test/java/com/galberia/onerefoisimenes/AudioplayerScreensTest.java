/*
 * Opens the generated player screens under Robolectric and checks what they list and show. setUp
 * clears the static playlists and registry entries, builds one AudioCacheService and binds every
 * screen to it through a LocalBinder. host() runs each recorded playlist-manager intent in a
 * freshly built manager and keeps all other started intents in started. Track info and reports are
 * read off the main thread and posted back, so await() alternates idling the main looper and
 * sleeping until a screen field, toast or dialog shows the result. mp3() and textFile() write the
 * files that cache() marks as a track's stored copy.
 */
package com.galberia.onerefoisimenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Opens the player screens as the app does; the test plays the host: it runs the recorded
 * PlaylistManager intents in their managers and binds the screens to an AudioCacheService it built.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {
    /**
     * Screen names; each screen's cache file is its name plus ".cache".
     */
    private static final String P1 = "audioplayer_1582163973_88aa9ee485";
    private static final String P2 = "audioplayer_1582163974_df6a57560b";
    private static final String P3 = "audioplayer_1582163975_1c53bd3c36";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /** Services started by the app other than the playlist managers, in order. */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The managers' playlists and the cache registry are static: a new process starts without them.
        Audioplayer_1582163973_88aa9ee485_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1582163974_df6a57560b_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1582163975_1c53bd3c36_PlaylistManager.setCurrentPlaylist(null);
        for (String p : new String[]{P1, P2, P3}) {
            // Clears each screen's cache-file registration as well, so no map from an earlier test
            // is found.
            AudioCacheService.registerCache(p + ".cache", null);
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Every bindService to AudioCacheService returns a LocalBinder around this one service, so
        // screens and test share its state.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), new LocalBinder<>(service));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void listsTracksExpandedOnFirstOpenAndLoadedOnNext() throws Exception {
        // The expected titles come from the first screen's string-array resource.
        final List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.audioplayer_1582163973_88aa9ee485_titles));
        final ActivityController<Audioplayer_1582163973_88aa9ee485> first =
                Robolectric.buildActivity(Audioplayer_1582163973_88aa9ee485.class).setup();
        // On the first open the manager expands the playlist and saves it, leaving status SAVED.
        host();
        assertEquals(titles, shownTitles(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1582163973_88aa9ee485_PlaylistManager.readStatus(app));
        first.pause().stop().destroy();

        // Clearing the static playlist forces the next screen to go through its manager again,
        // which now loads the saved playlist and reports FRESH.
        Audioplayer_1582163973_88aa9ee485_PlaylistManager.setCurrentPlaylist(null);
        final AudioPlayerActivity next = open(Audioplayer_1582163973_88aa9ee485.class);
        assertEquals(titles, shownTitles(next));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582163973_88aa9ee485_PlaylistManager.readStatus(app));
    }

    @Test
    public void downloadQueuesTheTrackInTheCache() throws Exception {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network lets the download click be accepted.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final AudioPlayerActivity a = open(Audioplayer_1582163973_88aa9ee485.class);
        // A track's path is its key in the cache.
        final String key = track(a, 1).path;
        click(a, 1, R.id.track_download);
        host();
        // The queued state shows both in the service's item and in the row's state text.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(key).state);
        assertEquals("QUEUED", ((TextView) row(a, 1).findViewById(R.id.track_state)).getText().toString());
        // host() keeps non-manager intents, so the last kept one is the download started by the
        // click.
        final Intent download = started.get(started.size() - 1);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(key, download.getStringExtra("com.galberia.onerefoisimenes.extra.FROM_URI"));
    }

    @Test
    public void infoShowsTheTagOfTheCachedFile() throws Exception {
        final Audioplayer_1582163974_df6a57560b a = open(Audioplayer_1582163974_df6a57560b.class);
        cache(P2, track(a, 0), mp3("The Artist", "The Album"));
        click(a, 0, R.id.track_info);
        // The screen sets trackInfoReady once the tag read off the main thread has been delivered.
        await(() -> a.trackInfoReady);
        final String text = latestDialogText();
        // The message begins with the title and then the artist and album from the file's ID3v2
        // tag.
        assertTrue(text, text.startsWith(track(a, 0).title + "\nArtist: The Artist\nAlbum: The Album"));

        // Another track, not cached (EmptyTrackInfoRunnable): the kept dialog 2 shows that track, not the last one.
        final AudioItem other = track(a, 1);
        click(a, 1, R.id.track_info);
        // Waits until the screen's infoTitle names the other track, so the older dialog text is
        // not read by mistake.
        await(() -> other.title.equals(a.infoTitle));
        // For an uncached track this screen shows the title and then the track's path.
        assertEquals(other.title + "\n" + other.path, latestDialogText());
    }

    @Test
    public void infoWithoutATagOrACachedFileShowsTitleAndDescription_andAToastForAnUnreadableFile() throws Exception {
        final Audioplayer_1582163975_1c53bd3c36 a = open(Audioplayer_1582163975_1c53bd3c36.class);
        final AudioItem item = track(a, 0);
        // Not cached: EmptyTrackInfoRunnable.
        click(a, 0, R.id.track_info);
        await(() -> a.trackInfoAvailable);
        // This screen shows the title and then the description for an uncached track, unlike the
        // previous screen's path.
        assertEquals(item.title + "\n" + item.description, latestDialogText());

        // Cached without a tag: TrackInfoCallbackImpl gets null, and dialog 2 is shown again.
        a.trackInfoAvailable = false;
        a.trackArtist = null;
        cache(P3, item, mp3(null, null));
        click(a, 0, R.id.track_info);
        await(() -> a.trackInfoAvailable);
        // A null info leaves the artist field as an empty string, not null.
        assertEquals("", a.trackArtist);
        assertEquals(item.title + "\n" + item.description, latestDialogText());

        // Another track, not cached: the kept dialog 2 shows that track, not the last one.
        final AudioItem other = track(a, 1);
        click(a, 1, R.id.track_info);
        await(() -> other.title.equals(a.trackTitle));
        assertEquals(other.title + "\n" + other.description, latestDialogText());

        // Cached but not MP3: TrackInfoErrorRunnable.
        cache(P3, item, textFile());
        click(a, 0, R.id.track_info);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Data that is not MP3 gives a toast instead of a dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportShowsLengthAndBitrate() throws Exception {
        final AudioPlayerActivity a = open(Audioplayer_1582163975_1c53bd3c36.class);
        cache(P3, track(a, 1), mp3("A", "B"));
        click(a, 1, R.id.track_report);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // 200 frames of 1152 samples at 44100 Hz last about 5.2 s, shown as 5; bitrate and sample
        // rate come from the frame headers.
        assertEquals("Length: 5 s\nBitrate: 128 kbit/s\nSample rate: 44100 Hz", latestDialogText());
    }

    @Test
    public void reportKeepsTheMessagesOfNoCachedFileAndOfDataThatIsNotMp3() throws Exception {
        final Audioplayer_1582163974_df6a57560b a = open(Audioplayer_1582163974_df6a57560b.class);
        click(a, 0, R.id.track_report);
        await(() -> a.lastError != null);
        // With no cached file the fetcher gets a null path and reports this message.
        assertEquals("No cached file", a.lastError);

        a.lastError = null;
        cache(P2, track(a, 0), textFile());
        click(a, 0, R.id.track_report);
        await(() -> a.lastError != null);
        // The message is mp3agic's own for data with no frames, passed through unchanged, and no
        // dialog is shown.
        assertEquals("No mpegs frames found", a.lastError);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Opens a screen and hosts its playlist manager until the screen lists its tracks. */
    private <T extends AudioPlayerActivity> T open(final Class<T> cls) throws Exception {
        // setup() takes the screen through create, start, resume and visible before host() runs
        // its manager.
        final T activity = Robolectric.buildActivity(cls).setup().get();
        host();
        return activity;
    }

    /** Runs each recorded PlaylistManager intent in its manager until none is left; keeps the others. */
    private void host() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The looper is idled after each intent, so that results posted by a manager can start
        // further services.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Playlist managers are picked by their class name suffix; other intents are only
            // recorded.
            if (cls.getSimpleName().endsWith("_PlaylistManager")) {
                final Service manager = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
                // The method is looked up on the manager class itself, so each manager must
                // declare its own onHandleIntent.
                final Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            } else {
                started.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View row(final AudioPlayerActivity a, final int position) {
        final ListView list = a.findViewById(R.id.track_list);
        // A null convertView makes the adapter build a fresh row for each call.
        return list.getAdapter().getView(position, null, list);
    }

    private static AudioItem track(final AudioPlayerActivity a, final int position) {
        return (AudioItem) ((ListView) a.findViewById(R.id.track_list)).getAdapter().getItem(position);
    }

    private static List<String> shownTitles(final AudioPlayerActivity a) {
        final List<String> titles = new ArrayList<>();
        final int count = ((ListView) a.findViewById(R.id.track_list)).getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            titles.add(((TextView) row(a, i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    private static void click(final AudioPlayerActivity a, final int position, final int buttonId) {
        // performClick returns true only when a click listener is set, so this also checks the
        // button has one.
        assertTrue(row(a, position).findViewById(buttonId).performClick());
    }

    /** Idles the main looper until the condition holds, while the screen's reader thread runs. */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds 10 ms apart, about 10 s, before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static String latestDialogText() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must still be showing, not just have been created.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /** Makes the track stored in the screen's cache map, at path. */
    private void cache(final String player, final AudioItem item, final String path) {
        // The path is set in the map registered for the screen's cache file, and the key is then
        // marked stored through the service.
        AudioCacheService.findCache(player + ".cache").setPath(item.path, path);
        service.setItemFlag(item.path, true);
    }

    /**
     * A valid mp3 of 200 silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each),
     * with an ID3v2 tag when artist is not null.
     */
    private String mp3(final String artist, final String album) throws Exception {
        final File raw = File.createTempFile("raw", ".mp3");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            final byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            for (int i = 0; i < 200; i++) {
                out.write(frame);
            }
        }
        // Without an artist the tagless raw file is used as is.
        if (artist == null) {
            return raw.getPath();
        }
        final Mp3File mp3 = new Mp3File(raw.getPath());
        final ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist(artist);
        tag.setAlbum(album);
        mp3.setId3v2Tag(tag);
        final String path = new File(app.getFilesDir(), artist + ".mp3").getPath();
        // The tagged copy is written under the app's files directory, named after the artist,
        // leaving the raw file unchanged.
        mp3.save(path);
        return path;
    }

    private String textFile() throws Exception {
        final File file = new File(app.getFilesDir(), "notes.mp3");
        // Longer than an ID3v1 tag, which mp3agic looks for at the end.
        Files.write(file.toPath(), new String(new char[200]).replace('\0', 'x').getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }
}
