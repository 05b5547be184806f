package com.alvario.rame;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a track given by URL; hands null details when they can't be read. */
class FileMetadataTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackDetailsCallback callback;

    FileMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackDetails load(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackDetails.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onDetailsLoaded(details);
    }
}
