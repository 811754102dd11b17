package com.garvevik.racecar;

/**
 * One entry of an audio cache map: whether its file is downloaded, the file's name in the cache
 * folder, its current state and the saved playback or download progress.
 */
public class CacheItem {
    public boolean downloaded;
    public String filename = "";
    public State state = State.NONE;
    public int progress;

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * A fresh item: not downloaded, empty filename, state NONE and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
