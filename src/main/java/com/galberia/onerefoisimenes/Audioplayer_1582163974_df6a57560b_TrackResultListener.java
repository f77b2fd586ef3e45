/*
 * Passes a fetched TrackResult to the outer object's showTrackResult along with the AudioItem it
 * was requested for, and records some errors.
 */
package com.galberia.onerefoisimenes;

final class Audioplayer_1582163974_df6a57560b_TrackResultListener implements
    TrackResultFetcher.ResultListener {
  final Audioplayer_1582163974_df6a57560b outer;

  final AudioItem audioItem;

  Audioplayer_1582163974_df6a57560b_TrackResultListener(Audioplayer_1582163974_df6a57560b outer,
      AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(TrackResult trackResult)
  {
    outer.showTrackResult(audioItem, trackResult);
  }

  @Override
  public final void onError(String error, int type)
  {
    // Only error types -3 and -1 are stored in lastError; errors of any other type are dropped.
    if((type == -3) || (type == -1))
      outer.lastError = error;
  }
}
