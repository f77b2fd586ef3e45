/*
 * A player screen that loads and expands its playlist through its own manager class and also
 * supplies the track info and Report objects. Each factory method builds one of them bound to this
 * activity, and the item-based ones are also bound to the chosen AudioItem. The info fields,
 * trackInfoReady and lastError are package-private, so classes of this package, such as those
 * objects, can reach them. updateTrackInfoText turns the info fields into the shown text.
 */
package com.galberia.onerefoisimenes;

/**
 * Player screen 1974_df6a: its playlist's tracks, each with Download, Cancel, Delete, Info and
 * Report. Its Info and Report callbacks are the classes named after it.
 */
public class Audioplayer_1582163974_df6a57560b extends AudioPlayerActivity {
    private static final String PLAYLIST_FILENAME = "audioplayer_1582163974_df6a57560b.playlist";

    /** Fields of the track info dialog. */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    boolean trackInfoReady;
    /** Message of the last Report error kept by the listener. */
    String lastError;

    public Audioplayer_1582163974_df6a57560b() {
        // The last argument is true here, as on the other screen with Info and Report, and false
        // on the screen without them.
        super(Audioplayer_1582163974_df6a57560b_PlaylistManager.getActionPrefix(),
                "audioplayer_1582163974_df6a57560b.cache", R.string.audioplayer_1582163974_df6a57560b_title, true);
    }

    @Override
    void loadPlaylist() {
        startService(Audioplayer_1582163974_df6a57560b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    void expandPlaylist() {
        // Sets a track-less playlist with this screen's id and title on the manager before the
        // expand service is started.
        Audioplayer_1582163974_df6a57560b_PlaylistManager.setCurrentPlaylist(new Playlist("audioplayer_1582163974_df6a57560b",
                getString(R.string.audioplayer_1582163974_df6a57560b_title)));
        startService(Audioplayer_1582163974_df6a57560b_PlaylistManager.createExpandIntent(this,
                R.array.audioplayer_1582163974_df6a57560b_files, R.array.audioplayer_1582163974_df6a57560b_titles,
                R.array.audioplayer_1582163974_df6a57560b_descriptions, R.array.audioplayer_1582163974_df6a57560b_track_types,
                PLAYLIST_FILENAME, true));
    }

    @Override
    void cancelPlaylistLoad() {
        // A cancel intent is sent only while the manager reports a load or an expansion, so a call
        // with nothing running starts no service.
        if (Audioplayer_1582163974_df6a57560b_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audioplayer_1582163974_df6a57560b_PlaylistManager.createCancelIntent(this));
        }
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1582163974_df6a57560b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
        return new Audioplayer_1582163974_df6a57560b_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(final AudioItem item) {
        return new Audioplayer_1582163974_df6a57560b_EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1582163974_df6a57560b_TrackInfoErrorRunnable(this);
    }

    @Override
    TrackResultFetcher.ResultListener newResultListener(final AudioItem item) {
        return new Audioplayer_1582163974_df6a57560b_TrackResultListener(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    void updateTrackInfoText() {
        // Artist, album and genre go through field with their label resources, while title,
        // comment and path are passed unchanged.
        setTrackInfoText(infoTitle, field(R.string.track_artist, infoArtist), field(R.string.track_album, infoAlbum),
                field(R.string.track_genre, infoGenre), infoComment, infoPath);
    }
}
