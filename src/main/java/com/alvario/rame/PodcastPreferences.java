package com.alvario.rame;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's settings for playing tracks.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return The stream mode preference, {@link StreamMode#STREAM} when it isn't set.
     */
    static StreamMode getStreamMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_mode", StreamMode.STREAM.name());
        return StreamMode.valueOf(mode);
    }
}
