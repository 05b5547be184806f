package com.alvario.rame;

/** Told on the main thread what AssetMetadataTask / FileMetadataTask read (null when nothing). */
interface TrackDetailsCallback {
    void onDetailsLoaded(TrackDetails details);
}
