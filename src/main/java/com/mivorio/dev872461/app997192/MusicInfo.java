package com.mivorio.dev872461.app997192;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file shown in the track info dialog. A tag the file lacks stays null.
 */
public class MusicInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the file already set on the retriever. */
    MusicInfo(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file lacks. year is the tag text as stored, not
        // a parsed number.
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
