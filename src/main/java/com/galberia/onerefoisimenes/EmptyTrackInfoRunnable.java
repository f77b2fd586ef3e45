/*
 * Fills the owner's track-info fields from the audio item alone when no track info could be had.
 * It blanks artist, album, year and comment, refreshes the text, marks the info available, and
 * shows dialog 2 after removing dialog 3 and calling dismissTrackInfoProgress.
 */
package com.galberia.onerefoisimenes;

/**
 * Couldn't get the track info
 */
final class EmptyTrackInfoRunnable implements Runnable {
    final Audioplayer_1582163975_1c53bd3c36 owner;
    final AudioItem audioItem;

    EmptyTrackInfoRunnable(final Audioplayer_1582163975_1c53bd3c36 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        this.owner.dismissTrackInfoProgress();

        this.owner.trackTitle = audioItem.title;
        // Empty strings, the same values TrackInfoCallbackImpl sets when its info is null.
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";

        this.owner.trackDescription = audioItem.description;
        this.owner.updateTrackInfoText();
        this.owner.trackInfoAvailable = true;
        // Prepared after the fields and the flag are set, as in TrackInfoCallbackImpl.
        this.owner.prepareTrackInfoDialog();

        this.owner.showDialog(2);
    }
}
