/*
 * Removes dialog 3 and shows a long toast when track info fails, leaving the owner's track fields
 * and trackInfoAvailable untouched.
 */
package com.galberia.onerefoisimenes;

import android.widget.Toast;

/**
 * There was an error
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1582163975_1c53bd3c36 owner;

    TrackInfoErrorRunnable(final Audioplayer_1582163975_1c53bd3c36 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
