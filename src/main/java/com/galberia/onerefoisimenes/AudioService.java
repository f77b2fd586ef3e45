package com.galberia.onerefoisimenes;

/**
 * Holds the playlist the app plays from and keeps it in step with the playlist managers.
 */
final class AudioService {
    /**
     * The playlist the app plays from; set only by the hooks below.
     */
    private static volatile Playlist playingPlaylist;

    /**
     * Static holder only; never instantiated.
     */
    private AudioService() {
    }

    /**
     * Called by a playlist manager when a playlist was read from its file: it becomes the
     * playing playlist.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        playingPlaylist = playlist;
    }

    /**
     * Called by a playlist manager after an expansion, with the playlist as it was before the
     * expansion; playing goes on from that playlist.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        playingPlaylist = playlist;
    }
}
