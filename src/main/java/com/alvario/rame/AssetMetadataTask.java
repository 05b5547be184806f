package com.alvario.rame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a local asset; hands null details when they can't be read. */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsCallback callback;

    AssetMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackDetails load(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackDetails.release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onDetailsLoaded(details);
    }
}
