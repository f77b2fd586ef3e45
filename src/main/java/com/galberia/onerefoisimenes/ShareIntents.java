package com.galberia.onerefoisimenes;

import android.app.Activity;
import android.content.Intent;

/** Intents for sharing the app. */
public final class ShareIntents {

    private ShareIntents() {
    }

    /** A chooser for a plain-text ACTION_SEND carrying the app's name and its store link. */
    public static Intent createShareIntent(Activity activity) {
        final String appName = activity.getString(R.string.app_name);
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, appName);
        // The package name completes the store link, so the shared text follows the installed
        // package's id.
        send.putExtra(Intent.EXTRA_TEXT, appName
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // Wrapping the intent in a chooser shows the picker every time instead of a remembered
        // default app.
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
