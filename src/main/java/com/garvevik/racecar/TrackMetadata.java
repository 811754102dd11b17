package com.garvevik.racecar;

/**
 * What a track-info task found about a track: its song title and, for a SHOUTcast stream, the
 * server's figures. empty() is one shared instance that callers compare against by identity.
 */
public class TrackMetadata {
    /**
     * One instance shared by every empty() call and compared by identity. Its public fields must
     * not be written, or every empty() result changes.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * songTitle may be set to null, for example from extractMetadata; this returns "" instead.
     */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
