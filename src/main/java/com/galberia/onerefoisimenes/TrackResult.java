package com.galberia.onerefoisimenes;

/**
 * The audio properties of a cached track that the track report shows.
 */
final class TrackResult {
    /**
     * Whole seconds as mp3agic reports them, so a 5.2 s track gives 5.
     */
    final long lengthInSeconds;
    /** Bitrate in kbit/s. */
    final int bitrate;
    /** Sample rate in Hz. */
    final int sampleRate;

    TrackResult(final long lengthInSeconds, final int bitrate, final int sampleRate) {
        this.lengthInSeconds = lengthInSeconds;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
    }
}
