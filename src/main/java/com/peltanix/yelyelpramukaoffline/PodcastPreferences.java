/*
 * Reads the playback mode stored under the playback_mode key of the default shared preferences.
 */
package com.peltanix.yelyelpramukaoffline;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The playback mode in the app's default preferences, STREAM unless set. */
    public static PlaybackMode getPlaybackMode(Context context) {
        // A stored string that is not a PlaybackMode name makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
