package com.mivorio.dev872461.app997192;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The PlayerType named by the setting; STREAM when it is missing or names no type.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            // Matched by exact constant name. Renaming a PlayerType constant sends stored settings
            // back to STREAM.
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
