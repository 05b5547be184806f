package com.alvario.rame;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** A track's tags; a field is null when the track has no such tag. */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever that has its data source. */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}
