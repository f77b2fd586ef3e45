/*
 * A player screen that loads and expands its playlist through its own manager class. It also
 * supplies TrackInfoCallbackImpl, EmptyTrackInfoRunnable, TrackInfoErrorRunnable and
 * TrackResultListener objects, each built with this activity and, where the factory takes one, the
 * AudioItem. The track fields, trackInfoAvailable and trackResultError are package-private so that
 * classes of this package can reach them. updateTrackInfoText shows the track fields as text.
 */
package com.galberia.onerefoisimenes;

/**
 * Player screen 1975_1c53: its playlist's tracks, each with Download, Cancel, Delete, Info and
 * Report.
 */
public class Audioplayer_1582163975_1c53bd3c36 extends AudioPlayerActivity {
    private static final String PLAYLIST_FILENAME = "audioplayer_1582163975_1c53bd3c36.playlist";

    /** Fields of the track info dialog. */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackInfoAvailable;
    /** Message of the last Report error kept by the listener. */
    String trackResultError;

    public Audioplayer_1582163975_1c53bd3c36() {
        // Passes true as the last argument, like the other screen that offers Info and Report.
        super(Audioplayer_1582163975_1c53bd3c36_PlaylistManager.getActionPrefix(),
                "audioplayer_1582163975_1c53bd3c36.cache", R.string.audioplayer_1582163975_1c53bd3c36_title, true);
    }

    @Override
    void loadPlaylist() {
        startService(Audioplayer_1582163975_1c53bd3c36_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    void expandPlaylist() {
        // The manager gets a track-less playlist with this screen's id and title before the expand
        // service is started.
        Audioplayer_1582163975_1c53bd3c36_PlaylistManager.setCurrentPlaylist(new Playlist("audioplayer_1582163975_1c53bd3c36",
                getString(R.string.audioplayer_1582163975_1c53bd3c36_title)));
        startService(Audioplayer_1582163975_1c53bd3c36_PlaylistManager.createExpandIntent(this,
                R.array.audioplayer_1582163975_1c53bd3c36_files, R.array.audioplayer_1582163975_1c53bd3c36_titles,
                R.array.audioplayer_1582163975_1c53bd3c36_descriptions, R.array.audioplayer_1582163975_1c53bd3c36_track_types,
                PLAYLIST_FILENAME, true));
    }

    @Override
    void cancelPlaylistLoad() {
        if (Audioplayer_1582163975_1c53bd3c36_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audioplayer_1582163975_1c53bd3c36_PlaylistManager.createCancelIntent(this));
        }
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1582163975_1c53bd3c36_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
        return new TrackInfoCallbackImpl(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(final AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    TrackResultFetcher.ResultListener newResultListener(final AudioItem item) {
        return new TrackResultListener(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoAvailable;
    }

    void updateTrackInfoText() {
        // Unlike the df6a57560b screen, this one shows the year where that one shows the genre,
        // and the description in the last slot. Artist, album and year are labelled through field.
        setTrackInfoText(trackTitle, field(R.string.track_artist, trackArtist), field(R.string.track_album, trackAlbum),
                field(R.string.track_year, trackYear), trackComment, trackDescription);
    }
}
