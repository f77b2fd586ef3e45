/*
 * Forwards a fetched track result, together with the audio item it was built with, to the owner's
 * showTrackResult, and records some error messages on the owner.
 */
package com.galberia.onerefoisimenes;

final class TrackResultListener implements TrackResultFetcher.ResultListener {
    final Audioplayer_1582163975_1c53bd3c36 owner;

    final AudioItem audioItem;

    TrackResultListener(final Audioplayer_1582163975_1c53bd3c36 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Show the report
     *
     * @param result The track result
     */
    @Override
    public final void onResult(final TrackResult result) {
        this.owner.showTrackResult(this.audioItem, result);
    }

    /**
     * Something went wrong fetching the track report
     */
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message; any other code is dropped, and no code shows
        // anything here.
        if ((code == -3) || (code == -1)) {
            this.owner.trackResultError = message;
        }
    }
}
