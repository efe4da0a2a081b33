/*
 * Reads the player type from the default shared preferences.
 */
package com.obneren.Mouh_Milano_2019;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The chosen player type, STREAM unless another is stored under "player_type".
     */
    public static PlayerType getPlayerType(Context context) {
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
