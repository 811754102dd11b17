package com.garvevik.racecar;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
public class PodcastPreferences {
    public static PlayerMode getPlayerMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name());
        // A missing setting gives STREAM; a stored name that no constant has throws
        // IllegalArgumentException.
        return PlayerMode.valueOf(name);
    }
}
