/*
 * Robolectric tests of the dashboard activity. They check that the launcher intent resolves to it,
 * that it lists three player rows, and that a click starts the matching player. They also check
 * that share builds a chooser around a plain-text send and that home finishes the activity. The
 * remaining tests check how ColumnGridLayoutManager picks its column count on xlarge and normal
 * screens, and that the list drops its adapter once removed from its parent. Each activity comes
 * from launch(), which idles the main looper before any view is queried.
 */
package com.galberia.onerefoisimenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * setup() drives the activity through create, start, resume and visible. Idling the main
     * looper then runs work posted during that, so the list's rows exist before the tests count
     * them.
     */
    private static MainDashboardActivity launch() {
        MainDashboardActivity a = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void launcherListsThePlayersAndAnEntryOpensItsPlayer() {
        // Limiting the intent to the app's own package means only this app's launcher entry can be
        // resolved.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainDashboardActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(main, 0).activityInfo.name);
        MainDashboardActivity a = launch();
        RecyclerView list = a.findViewById(R.id.dashboard_list);
        // getChildCount counts only laid-out rows, so this also expects all three rows to fit on
        // screen.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Audio Player " + (i + 1), ((TextView) list.getChildAt(i)).getText().toString());
        }
        // Row index 1 is "Audio Player 2". It must start Audioplayer_1582163974_df6a57560b, so
        // rows map in order onto the player activities.
        list.getChildAt(1).performClick();
        assertEquals(a.getPackageName() + ".Audioplayer_1582163974_df6a57560b",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareStartsTheShareChooserAndUpFinishes() {
        MainDashboardActivity a = launch();
        RoboMenu menu = new RoboMenu(a);
        assertTrue(a.onCreateOptionsMenu(menu));
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT, so type and text are read
        // from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Onerefoisimenes https://play.google.com/store/apps/details?id="
                + a.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));

        // The dashboard does not handle this id: it returns false and leaves the activity running.
        // Only the home item returns true and finishes it.
        assertFalse(a.onOptionsItemSelected(new RoboMenuItem(R.id.audio_download_notification)));
        assertFalse(a.isFinishing());
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(a.isFinishing());
    }

    /** Lays out a view of the given width under a ColumnGridLayoutManager started at 2 columns. */
    private static int spanCountFor(int width) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView v = new RecyclerView(a);
        v.setLayoutManager(new ColumnGridLayoutManager(a, 2));
        a.setContentView(v, new ViewGroup.LayoutParams(width, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // The count is read after layout, when the manager has had the real width to work with.
        return ((GridLayoutManager) v.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void largeScreenKeepsTheScreenColumnWidth() {
        // These expectations hold when a column is half the screen wide. A view of width screen/2
        // then fits 1 column, and one of width screen*2 fits 4.
        int screen = ScreenUtils.getScreenWidth(RuntimeEnvironment.getApplication());
        assertEquals(1, spanCountFor(screen / 2));
        assertEquals(4, spanCountFor(screen * 2));
    }

    @Test
    public void normalScreenKeepsTheInitialCount() {
        // Without the xlarge qualifier the starting count of 2 stays, even at 2000 pixels.
        assertEquals(2, spanCountFor(2000));
    }

    @Test
    public void detachedListLetsGoOfItsAdapter() {
        RecyclerView list = launch().findViewById(R.id.dashboard_list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
