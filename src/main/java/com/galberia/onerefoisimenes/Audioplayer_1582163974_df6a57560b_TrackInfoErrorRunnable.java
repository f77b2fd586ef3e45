/*
 * Runnable that Audioplayer_1582163974_df6a57560b hands out as its track info error runnable: it
 * removes dialog 3 from that screen, then shows a long toast.
 */
package com.galberia.onerefoisimenes;

import android.widget.Toast;

final class Audioplayer_1582163974_df6a57560b_TrackInfoErrorRunnable implements
    Runnable {
  final Audioplayer_1582163974_df6a57560b outer;

  Audioplayer_1582163974_df6a57560b_TrackInfoErrorRunnable(Audioplayer_1582163974_df6a57560b outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
