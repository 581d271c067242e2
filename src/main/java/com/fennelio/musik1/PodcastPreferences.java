package com.fennelio.musik1;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the playback preferences.
 */
public final class PodcastPreferences {
    /** Key of the player type name in the default shared preferences. */
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * Get the player type stored in the default preferences.
     *
     * @param context
     *            A context to read the preferences with
     * @return The stored player type, STREAM when none or unknown
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
