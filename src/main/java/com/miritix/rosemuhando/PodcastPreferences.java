/*
 * Reads playback settings from the app's default shared preferences; the class holds no state and
 * cannot be instantiated.
 */
package com.miritix.rosemuhando;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type" in the default preferences; STREAM when none is
     * stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
