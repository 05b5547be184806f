package com.alvario.rame;

final class Audio542587$16 implements TrackLoader.LoadCallback {
    final Audio542587 this$0;
    final AudioItem val$item;

    Audio542587$16(Audio542587 audio542587, AudioItem audioitem) {
        this$0 = audio542587;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata) {
        Audio542587.access$3300(this$0, val$item, streammetadata);
    }

    @Override
    public final void onLoadError(String s, int i) {
        if(i == -3 || i == -1) {
            this$0.lastFailedUri = s;
        }
    }
}
