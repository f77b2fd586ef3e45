package com.galberia.onerefoisimenes;

/** The launcher: the dashboard with the action bar shown and an ad below the entries. */
public class MainDashboardActivity extends DashboardActivity {

    @Override
    protected boolean hidesActionBar() {
        // False keeps the action bar shown.
        return false;
    }

    @Override
    protected boolean showsAd() {
        // True places the ad below the entries.
        return true;
    }
}
