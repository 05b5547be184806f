/*
 * Reads a local asset's artist, album and year through TrackDetails.read, using the descriptor's
 * start offset and length. It then passes the result to the callback in onPostExecute, and that
 * result is null when reading failed.
 */
package com.alvario.rame;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;

/** Reads the tags of a local asset; hands null details when they can't be read. */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsCallback callback;

    AssetMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackDetails load(AssetFileDescriptor fd) {
        try {
            return TrackDetails.read(r -> r.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } finally {
            // Closing happens in finally, so the descriptor is released even when reading fails. A
            // close error is dropped, so the read result still stands.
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
