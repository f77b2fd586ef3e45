package com.galberia.onerefoisimenes;

/**
 * Receives, on the main thread, the info read from a track's cached file.
 */
interface TrackInfoCallback {
    /**
     * @param info the track's tag fields, or null when its file has no tag
     */
    void onTrackInfo(TrackInfo info);
}
