package com.alvario.rame;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.function.Consumer;

/** A track's tags; a field is null when the track has no such tag. */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of the data source that {@code setSource} gives a retriever.
     * @return the tags, or null when the source can't be read.
     */
    static TrackDetails read(Consumer<MediaMetadataRetriever> setSource) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource.accept(retriever);
            TrackDetails details = new TrackDetails();
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return details;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
