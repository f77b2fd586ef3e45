package com.galberia.onerefoisimenes;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the real one loads an ad into the given layout. This one shows
 * nothing and leaves the layout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into adLayout; does nothing here. */
    public static void showAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would tell the ad service an activity was created; does nothing here. */
    public static void onActivityCreated() {
    }
}
