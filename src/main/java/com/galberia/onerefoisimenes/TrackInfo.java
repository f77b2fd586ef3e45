package com.galberia.onerefoisimenes;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The ID3 tag fields of a cached track that the track info dialog shows.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(final String artist, final String album, final String year, final String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tag of the mp3 file at path: its ID3v2 tag if it has one, else its ID3v1 tag.
     *
     * @return the info, or null when the file has neither tag
     */
    static TrackInfo read(final String path) throws IOException, UnsupportedTagException, InvalidDataException {
        // The constructor opens and scans the file, so this call blocks on disk IO.
        final Mp3File file = new Mp3File(path);
        // In mp3agic an ID3v2 tag is also an ID3v1, so one variable can hold either. ID3v2 wins
        // when a file has both tags.
        final ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : (file.hasId3v1Tag() ? file.getId3v1Tag() : null);
        if (tag == null) {
            return null;
        }
        return new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getYear(), tag.getGenreDescription());
    }
}
