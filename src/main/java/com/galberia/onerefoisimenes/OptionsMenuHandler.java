package com.galberia.onerefoisimenes;

import android.app.Activity;
import android.view.MenuItem;

/** Options menu items shared by the screens. */
public final class OptionsMenuHandler {

    private OptionsMenuHandler() {
    }

    /** Finishes the activity on the Up item and returns true; returns false for any other item. */
    public static boolean onOptionsItemSelected(Activity activity, MenuItem menuItem) {
        // android.R.id.home is the Up item; it finishes the activity, not opening a parent screen.
        if (menuItem.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        // False lets the caller pass the item on to its default handling.
        return false;
    }
}
