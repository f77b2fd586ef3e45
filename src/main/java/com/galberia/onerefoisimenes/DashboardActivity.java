/*
 * Base for dashboard screens. Subclasses decide, through hidesActionBar and showsAd, whether the
 * action bar is hidden and whether an ad is placed in the contentAdLayout view. On create the
 * class also finds this screen's position in the list from getActivityClassNames. It adds a share
 * item to the options menu, and menu selections go first to the share action, then to
 * OptionsMenuHandler, then to the default handling.
 */
package com.galberia.onerefoisimenes;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    private ImageView headerImage;

    protected abstract boolean hidesActionBar();
    protected abstract boolean showsAd();


    /**
     * Position of this screen's class in getActivityClassNames; stays -1 when no entry matches or
     * when the action bar is hidden, since the search is then skipped.
     */
    int activityIndex = -1;

    /**
     * Respond to back key press.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hidesActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (activityIndex == -1) {
            // Entries are relative to the package. For example, with package
            // "com.galberia.onerefoisimenes", the entry "Screen" matches the class
            // "com.galberia.onerefoisimenes.Screen"; the first match wins.
            final String[] activities = getActivityClassNames();
            final String currentActivityName = getClass().getName();
            final String dashboardPackageName = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activities.length; ++i) {
                final String activityName = dashboardPackageName + activities[i];
                if (currentActivityName.equals(activityName)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        if (showsAd()) {
            // Runs after super.onCreate, so it relies on the content view already containing
            // contentAdLayout whenever showsAd returns true.
            final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            AdManager.showAd(this, adLayout);
        }
        // Called whether or not this screen shows an ad.
        AdManager.onActivityCreated();
    }

    /**
     * Create options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        {
            final MenuInflater inflater = getMenuInflater();
            if (inflater != null) {
                inflater.inflate(R.menu.dashboard_options_menu, menu);
            }
        }

        {
            // Added in code after inflating the dashboard menu; onOptionsItemSelected handles this
            // id itself.
            final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * When activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the drawable references when the activity is destroyed, so the view no longer
        // points at them.
        if (headerImage != null) {
            headerImage.setImageDrawable(null);
            headerImage.setBackgroundDrawable(null);
            headerImage = null;
        }
    }

    /**
     * Respond when menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.share) {
            startActivity(ShareIntents.createShareIntent(this));
            return true;
        } else {
            // OptionsMenuHandler gets the first chance, and the default handling runs only when it
            // returns false.
            return OptionsMenuHandler.onOptionsItemSelected(this, menuItem)
                    || super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * When activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * When activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
