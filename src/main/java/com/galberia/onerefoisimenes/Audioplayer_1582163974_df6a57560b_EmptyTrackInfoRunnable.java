/*
 * Fills the outer object's track-info fields from the AudioItem alone, leaving artist, album,
 * genre and comment empty, then marks the info ready and shows dialog 2, in the same order as the
 * TrackInfoCallback path.
 */
package com.galberia.onerefoisimenes;

final class Audioplayer_1582163974_df6a57560b_EmptyTrackInfoRunnable implements
    Runnable {
  final Audioplayer_1582163974_df6a57560b outer;

  final AudioItem audioItem;

  Audioplayer_1582163974_df6a57560b_EmptyTrackInfoRunnable(Audioplayer_1582163974_df6a57560b outer,
      AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.dismissTrackInfoProgress();
    outer.infoTitle = audioItem.title;
    // Blank strings rather than null, so updateTrackInfoText gets the same values as for a null
    // TrackInfo.
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoPath = audioItem.path;
    outer.updateTrackInfoText();
    outer.trackInfoReady = true;
    // Runs after the fields are filled, as on the TrackInfoCallback path.
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
