package com.garvevik.racecar;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: its uri (relative to the playlist folder for assets), its texts and
 * the kind of source it plays from.
 */
public class AudioItem implements Parcelable {
    /** Named in R.array.Audio93781_track_types in lower case ("asset", "web", "live_stream"). */
    public enum TrackType {
        ASSET, WEB, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        description = in.readString();
        String type = in.readString();
        // A null type survives the parcel round trip as null. Renaming a constant breaks valueOf
        // on a parcel written with the old name.
        trackType = type == null ? null : TrackType.valueOf(type);
    }

    /** An item with no fields set (trackType too is null). */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /** The decoded form of a uri, so encoded and decoded spellings compare alike. */
    public static String normalizeUri(String uri) {
        // For example, "a%20b.mp3" and "a b.mp3" both give "a b.mp3".
        return Uri.decode(uri);
    }

    /** Both items exist and their normalized uris match, ignoring case. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Only the uris are compared here, while equals compares every field.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A web item that is not a live stream, so its file can be cached. */
    public boolean isDownloadable() {
        // A web item with a null trackType counts as downloadable.
        return hasWebUri() && trackType != TrackType.LIVE_STREAM;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(album, other.album) && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year) && Objects.equals(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, album, artist, year, description, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(trackType == null ? null : trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
