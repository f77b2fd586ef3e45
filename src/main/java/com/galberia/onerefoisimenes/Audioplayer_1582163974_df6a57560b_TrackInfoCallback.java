/*
 * Takes the TrackInfo reported for one AudioItem and copies the title and path from the item, plus
 * artist, album and genre from the result, into the outer object; it then refreshes the text and
 * shows dialog 2.
 */
package com.galberia.onerefoisimenes;

final class Audioplayer_1582163974_df6a57560b_TrackInfoCallback implements
    TrackInfoCallback {
  final Audioplayer_1582163974_df6a57560b outer;

  final AudioItem audioItem;

  Audioplayer_1582163974_df6a57560b_TrackInfoCallback(Audioplayer_1582163974_df6a57560b outer,
      AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.dismissTrackInfoProgress();
    outer.infoTitle = audioItem.title;
    // A null TrackInfo blanks the three metadata fields rather than failing, so the dialog still
    // opens with the title and path.
    if(trackInfo != null)
    {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoGenre = trackInfo.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoPath = audioItem.path;
    outer.updateTrackInfoText();
    // Set before prepareTrackInfoDialog and showDialog(2), so both see the info as ready.
    outer.trackInfoReady = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
