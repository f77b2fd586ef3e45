/*
 * A player screen that does all its playlist work through its own playlist manager class.
 * loadPlaylist and expandPlaylist start that manager as a service with intents the manager builds,
 * cancelPlaylistLoad sends the manager's cancel intent, and currentPlaylist reads the playlist
 * back from the manager class.
 */
package com.galberia.onerefoisimenes;

/**
 * Player screen 1973_88aa: its playlist's tracks, each with Download, Cancel and Delete.
 */
public class Audioplayer_1582163973_88aa9ee485 extends AudioPlayerActivity {
    private static final String PLAYLIST_FILENAME = "audioplayer_1582163973_88aa9ee485.playlist";

    public Audioplayer_1582163973_88aa9ee485() {
        // Passes false as the last argument, while the two screens with Info and Report pass true.
        super(Audioplayer_1582163973_88aa9ee485_PlaylistManager.getActionPrefix(),
                "audioplayer_1582163973_88aa9ee485.cache", R.string.audioplayer_1582163973_88aa9ee485_title, false);
    }

    @Override
    void loadPlaylist() {
        startService(Audioplayer_1582163973_88aa9ee485_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    void expandPlaylist() {
        // The track-less playlist with this screen's id and title goes to the manager before the
        // expand intent is sent, because startService only queues that work.
        Audioplayer_1582163973_88aa9ee485_PlaylistManager.setCurrentPlaylist(new Playlist("audioplayer_1582163973_88aa9ee485",
                getString(R.string.audioplayer_1582163973_88aa9ee485_title)));
        startService(Audioplayer_1582163973_88aa9ee485_PlaylistManager.createExpandIntent(this,
                R.array.audioplayer_1582163973_88aa9ee485_files, R.array.audioplayer_1582163973_88aa9ee485_titles,
                R.array.audioplayer_1582163973_88aa9ee485_descriptions, R.array.audioplayer_1582163973_88aa9ee485_track_types,
                PLAYLIST_FILENAME, true));
    }

    @Override
    void cancelPlaylistLoad() {
        if (Audioplayer_1582163973_88aa9ee485_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audioplayer_1582163973_88aa9ee485_PlaylistManager.createCancelIntent(this));
        }
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1582163973_88aa9ee485_PlaylistManager.getCurrentPlaylist();
    }
}
