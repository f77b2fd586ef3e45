package com.galberia.onerefoisimenes;

import android.widget.Toast;

final class Audioplayer_1582163974_df6a57560b$19 implements
    Runnable {
  final Audioplayer_1582163974_df6a57560b outer;

  Audioplayer_1582163974_df6a57560b$19(Audioplayer_1582163974_df6a57560b paramAudioplayer_1582163974_df6a57560b)
  {
    outer = paramAudioplayer_1582163974_df6a57560b;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
