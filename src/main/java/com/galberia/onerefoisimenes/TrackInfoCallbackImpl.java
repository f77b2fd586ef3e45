/*
 * Receives fetched track info and copies it into the owner's fields, taking the title and
 * description from the audio item. It then refreshes the text, sets trackInfoAvailable before
 * prepareTrackInfoDialog, and shows dialog 2 after removing dialog 3 and calling
 * dismissTrackInfoProgress.
 */
package com.galberia.onerefoisimenes;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audioplayer_1582163975_1c53bd3c36 owner;
    final AudioItem audioItem;

    TrackInfoCallbackImpl(final Audioplayer_1582163975_1c53bd3c36 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Show the track info
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.owner.removeDialog(3);

        this.owner.dismissTrackInfoProgress();

        this.owner.trackTitle = audioItem.title;
        // A null info gives the same blanks as EmptyTrackInfoRunnable.
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // Blank even when info is present; TrackInfo is not read for it.
        this.owner.trackComment = "";

        this.owner.trackDescription = audioItem.description;
        this.owner.updateTrackInfoText();
        this.owner.trackInfoAvailable = true;
        this.owner.prepareTrackInfoDialog();

        this.owner.showDialog(2);
    }
}
