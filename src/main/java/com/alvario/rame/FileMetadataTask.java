package com.alvario.rame;

import java.util.HashMap;

/** Reads the tags of a track given by URL; hands null details when they can't be read. */
class FileMetadataTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackDetailsCallback callback;

    FileMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackDetails load(String url) {
        return TrackDetails.read(r -> r.setDataSource(url, new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onDetailsLoaded(details);
    }
}
