package com.mivorio.dev883951.app1030207;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings, kept in the app's default preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The "player_type" preference holds a PlayerType name; STREAM when unset. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
