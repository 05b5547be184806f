package com.alvario.rame;

/**
 * Reads a live stream's metadata. On failure reports onLoadError(uri, code) and then still
 * onMetadataLoaded(StreamMetadata.empty()), so the dialog opens with what is known.
 */
class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    private final TrackLoader.LoadCallback callback;
    private String uri;
    private int error;

    StreamMetadataTask(TrackLoader.LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    StreamMetadata load(String streamUri) {
        uri = streamUri;
        try {
            return TrackLoader.load(streamUri);
        } catch (TrackLoader.LoadException e) {
            error = e.code;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            callback.onLoadError(uri, error);
            metadata = StreamMetadata.empty();
        }
        callback.onMetadataLoaded(metadata);
    }
}
