package com.garvevik.racecar;

/**
 * How the player gets its tracks.
 */
public enum PlayerMode {
    /**
     * Stored by name under player_mode, so renaming a constant breaks saved preferences.
     */
    STREAM
}
