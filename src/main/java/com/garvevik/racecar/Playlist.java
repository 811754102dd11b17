package com.garvevik.racecar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a pointer to the current one and the repeat and shuffle modes
 * that decide where the pointer goes next. Built from resource arrays by Builder and saved to or
 * loaded from a JSON file by Storage.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Type { MANUAL }

    /** Why the pointer advances: a user's request, or the player's track ended. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public Type type;
    public String id;
    public String name;
    /** Folder in assets that asset item uris are relative to. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String sortOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String source;
    public List<AudioItem> items = new ArrayList<>();
    public String activityClassName;
    /** Playback position (ms) to resume the current track at; 0 = start. */
    public int resumeState;
    public String title;
    public String description;
    public String subtitle;
    public String category;

    /**
     * Can be out of range after a load or a change to items; read it through getCurrentIndex,
     * which maps that to -1.
     */
    private int currentIndex;

    private Playlist() {
    }

    /** Builds from what the loader read. */
    Playlist(Storage loader, Context context) {
        // The loader's items list is shared with this playlist, not copied.
        Playlist p = loader.playlist;
        type = p.type;
        id = p.id;
        name = p.name;
        folder = p.folder;
        // Can be null when the saved file lacked the key, replacing the SEQUENTIAL default; the
        // same holds for repeatMode and type.
        shuffleMode = p.shuffleMode;
        sortOrder = p.sortOrder;
        repeatMode = p.repeatMode;
        source = p.source;
        items = p.items;
        activityClassName = p.activityClassName;
        title = p.title;
        description = p.description;
        subtitle = p.subtitle;
        category = p.category;
        // Taken as loaded and not checked against items.
        currentIndex = p.currentIndex;
    }

    public int size() {
        // A null items list counts as empty.
        return items == null ? 0 : items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** -1 when the playlist is empty. */
    public int getCurrentIndex() {
        // Also -1 when the stored index is out of range.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current one kept.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean moveToPrevious() {
        // Stops at the first track and never wraps, whatever the repeat mode.
        if (currentIndex > 0 && size() > 0) {
            currentIndex--;
            return true;
        }
        return false;
    }

    /**
     * Repeat applies when a track ended: ONE_TRACK stays on it. Otherwise one forward; at the end
     * ALL_TRACKS wraps to 0 and any other mode stays and returns false.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Returns true without moving, so the caller plays the same track again.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // A manual advance under ONE_TRACK moves forward like OFF.
        if (currentIndex + 1 < size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    public boolean isSameAs(Playlist other) {
        // Identity is the id alone; two playlists with null ids count as the same.
        return other != null && EqualityHelper.areEqual(id, other.id);
    }

    public static void verify() {
        // Nothing to check: playlists are complete once built or loaded.
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** "Audio93781" for "Audio93781/playlist_0"; null when the path has no folder. */
    private static String parentOf(String path) {
        // "a/b/c" gives "a/b"; "c" and "/c" give null, as a slash at 0 is not a folder.
        int slash = path == null ? -1 : path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : null;
    }

    /**
     * Makes a playlist from the track resource arrays. Builder(Context) takes its id from path;
     * Builder(id, name) is used to expand an existing playlist afresh.
     */
    public static class Builder {
        public enum Origin { RESOURCES }

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Becomes both the playlist's id and, through parentOf, its folder.
         */
        public String path;
        public Type type = Type.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public Origin origin = Origin.RESOURCES;
        public String title;
        public String description;
        public String subtitle;
        public String category;
        /**
         * Volatile so a cancel() from another thread is seen by the addTracks loop and by build.
         */
        public volatile State state = State.PENDING;

        private String name;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * path and name stay null unless path is set afterwards, leaving id and folder null.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions,
                              String[] trackTypes) {
            // Replaces the tracks; addTracks appends.
            items.clear();
            addTracks(files, titles, descriptions, trackTypes);
        }

        /** Adds one item a file; a track type is the lower-case name of an AudioItem.TrackType. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                                 String[] trackTypes) {
            // The other three arrays are indexed by file position and must each be at least as
            // long as files, or it throws. A cancel midway keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType trackType =
                        AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.ROOT));
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
            }
            return this;
        }

        /** Returns null once cancelled. */
        public Playlist build() {
            // Once cancelled, build returns null and the state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            playlist.folder = parentOf(path);
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = className;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.category = category;
            // Copied so later setTracks or addTracks calls do not change a playlist already built.
            playlist.items = new ArrayList<>(items);
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist with its save time (timestamp, ms) as JSON in the app's files folder, and
     * loads it back. State may be set to CANCELLED from another thread while loading.
     */
    public static class Storage {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while a load or save runs.
         */
        public volatile State state = State.PENDING;
        public long timestamp;

        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** A missing file throws FileNotFoundException; a file that does not parse sets FAILED. */
        public void load(Context context, String filename) throws IOException {
            // Goes RUNNING, then DONE or FAILED; finish never overwrites CANCELLED.
            finish(State.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads from the app's private files folder.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
            try {
                // The whole file is read first and decoded as UTF-8, matching save.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = read(json);
                // Read after the playlist, so a file without a timestamp replaces the playlist and
                // still ends FAILED.
                timestamp = json.getLong("timestamp");
                finish(State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(State.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            finish(State.RUNNING);
            // Set before writing, so it changes even when the save fails.
            timestamp = System.currentTimeMillis();
            byte[] bytes;
            try {
                // A JSONException becomes an IOException, so callers handle one type.
                bytes = write(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            finish(State.DONE);
        }

        /** Sets the state unless another thread has cancelled. */
        private void finish(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject write(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year)
                        .put("description", item.description)
                        .put("trackType", nameOf(item.trackType)));
            }
            // A null value leaves its key out.
            return new JSONObject()
                    .put("id", p.id)
                    .put("name", p.name)
                    .put("folder", p.folder)
                    .put("type", nameOf(p.type))
                    .put("shuffleMode", nameOf(p.shuffleMode))
                    .put("repeatMode", nameOf(p.repeatMode))
                    .put("sortOrder", p.sortOrder)
                    .put("source", p.source)
                    .put("activityClassName", p.activityClassName)
                    .put("title", p.title)
                    .put("description", p.description)
                    .put("subtitle", p.subtitle)
                    .put("category", p.category)
                    .put("currentIndex", p.currentIndex)
                    .put("items", items);
        }

        private static Playlist read(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.folder = text(json, "folder");
            p.type = valueOf(Type.class, json, "type");
            p.shuffleMode = valueOf(ShuffleMode.class, json, "shuffleMode");
            p.repeatMode = valueOf(RepeatMode.class, json, "repeatMode");
            p.sortOrder = text(json, "sortOrder");
            p.source = text(json, "source");
            p.activityClassName = text(json, "activityClassName");
            p.title = text(json, "title");
            p.description = text(json, "description");
            p.subtitle = text(json, "subtitle");
            p.category = text(json, "category");
            // getInt throws when the key is missing, so such a file fails to load.
            p.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // An unknown trackType name throws IllegalArgumentException and fails the whole
                // load.
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"),
                        text(o, "description"), valueOf(AudioItem.TrackType.class, o, "trackType"));
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.year = text(o, "year");
                p.items.add(item);
            }
            return p;
        }

        private static String nameOf(Enum<?> value) {
            // A null enum stays null, so write leaves its key out and read turns it back into
            // null.
            return value == null ? null : value.name();
        }

        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key and for a JSON null alike, so both read as null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, JSONObject json, String key)
                throws JSONException {
            String name = text(json, key);
            // Names must match exactly, in case too, as nameOf writes them.
            return name == null ? null : Enum.valueOf(type, name);
        }
    }
}
