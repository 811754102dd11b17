/*
 * Drives the playlist manager service through Device. send builds an action intent with optional
 * FILENAME and MAX_AGE_MILLISECS extras, starts it, settles and returns the first broadcast it
 * caused. Results are checked three ways: the broadcast's action and extras, the status readStatus
 * reports, and the static current playlist. Steps within one test build on each other, so an
 * EXPAND or SAVE writes the file that a later LOAD reads.
 */
package com.garvevik.racecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives Audio93781_PlaylistManager through its intents and checks statuses and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.garvevik.racecar.Audio93781.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, which carry Audio93781 in theirs.
     */
    private static final String EXTRA = "com.garvevik.racecar.PlaylistManager.extra.";
    private static final String FILE = "Audio93781_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 ms; the maximum age given to most LOADs.
     */
    private static final long ONE_DAY = 86400000L;

    private Device device;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // A new Device per test, so no service instance carries over.
        device = new Device();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is held through static accessors and would otherwise carry over
        // from an earlier test.
        Audio93781_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts one intent of the given action, settles, and returns the one broadcast it gave. */
    private Intent send(String action, String filename, Long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, device.app,
                Audio93781_PlaylistManager.class);
        // Extras are added only when given, so a LOAD without FILENAME can be tested.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        if (maxAge != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        // EXPAND reads the template current playlist and the four track arrays; with
        // SAVE_AFTER_EXPANDING a PLAYLIST_SAVED broadcast follows the PLAYLIST_EXPANDED one.
        if (action.equals("EXPAND")) {
            Audio93781_PlaylistManager.setCurrentPlaylist(template());
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio93781_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio93781_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio93781_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio93781_track_types);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        // Cleared first, so index 0 is this intent's first broadcast; null is returned when there
        // was none.
        broadcasts.clear();
        device.app.startService(intent);
        device.settle();
        return broadcasts.isEmpty() ? null : broadcasts.get(0);
    }

    /** The playlist Audio93781.expandPlaylist hands to the manager before EXPAND. */
    private Playlist template() {
        Playlist.Builder b = new Playlist.Builder(device.app);
        // This path comes back as the PLAYLIST_ID of the expand broadcast, and its first segment
        // as the expanded playlist's folder.
        b.path = "Audio93781/playlist_0";
        return b.build();
    }

    private static String action(Intent broadcast) {
        // For example, ...broadcast.PLAYLIST_SAVED gives PLAYLIST_SAVED.
        return broadcast.getAction().substring((PREFIX + "broadcast.").length());
    }

    private PlaylistStatus status() {
        return Audio93781_PlaylistManager.readStatus(device.app);
    }

    private void writeFile(String text) throws Exception {
        // openFileOutput with MODE_PRIVATE replaces the file under getFilesDir(), where the
        // manager's saved playlist is found.
        try (FileOutputStream out = device.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** EXPAND from the arrays saves the file, SAVE keeps the pointer, LOAD reads it FRESH. */
    @Test
    public void expandSaveAndLoad() throws Exception {
        Intent expanded = send("EXPAND", FILE, null);
        assertEquals("PLAYLIST_EXPANDED", action(expanded));
        assertEquals("Audio93781/playlist_0", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The second broadcast, from SAVE_AFTER_EXPANDING.
        assertEquals("PLAYLIST_SAVED", action(broadcasts.get(1)));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist playlist = Audio93781_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, playlist.size());
        assertEquals("Audio93781", playlist.folder);
        assertTrue(new File(device.app.getFilesDir(), FILE).exists());

        // Changed before SAVE, so the LOAD below must carry the index through the file.
        playlist.setCurrentIndex(2);
        assertEquals("PLAYLIST_SAVED", action(send("SAVE", FILE, null)));
        assertEquals(PlaylistStatus.SAVED, status());

        // Loaded with a one-day maximum age just after saving, so the status is FRESH.
        Intent loaded = send("LOAD", FILE, ONE_DAY);
        assertEquals("PLAYLIST_LOADED", action(loaded));
        assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist read = Audio93781_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.items, read.items);
        assertEquals("Audio93781", read.folder);
        assertEquals(2, read.getCurrentIndex());
    }

    /** Load errors: no filename, missing, stale and unparsable files load nothing. */
    @Test
    public void loadErrors() throws Exception {
        // Without FILENAME the answer is an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        Intent noName = send("LOAD", null, ONE_DAY);
        assertEquals("ERROR", action(noName));
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        Intent missing = send("LOAD", FILE, ONE_DAY);
        assertEquals("PLAYLIST_NOT_LOADED", action(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        send("EXPAND", FILE, null);
        // Cleared so the later assertNull shows the stale LOAD set nothing.
        Audio93781_PlaylistManager.setCurrentPlaylist(null);
        File file = new File(device.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The saved timestamp is moved two days back, twice the one-day maximum age, so LOAD
        // reports STALE.
        writeFile(json.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY).toString());
        Intent stale = send("LOAD", FILE, ONE_DAY);
        assertEquals("PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(Audio93781_PlaylistManager.getCurrentPlaylist());
        // a maximum age of 0 (createLoadIntent) accepts any age
        assertEquals("PLAYLIST_LOADED", action(send("LOAD", FILE, 0L)));

        Audio93781_PlaylistManager.setCurrentPlaylist(null);
        // Truncated JSON: still PLAYLIST_NOT_LOADED, but with status ERROR_LOADING.
        writeFile("{\"items\": [");
        Intent unparsable = send("LOAD", FILE, ONE_DAY);
        assertEquals("PLAYLIST_NOT_LOADED", action(unparsable));
        assertEquals("ERROR_LOADING", unparsable.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(Audio93781_PlaylistManager.getCurrentPlaylist());
    }

    /** CANCEL: a later load of a saved file reports CANCELLED_LOADING, loads nothing. */
    @Test
    public void cancelStopsLoading() {
        Audio93781_PlaylistManager.setCurrentPlaylist(template());
        assertEquals("PLAYLIST_SAVED", action(send("SAVE", FILE, null)));
        Audio93781_PlaylistManager.setCurrentPlaylist(null);
        // CANCEL's own broadcast is not checked; its effect shows on the LOAD that follows.
        send("CANCEL", null, null);
        Intent cancelled = send("LOAD", FILE, ONE_DAY);
        assertEquals("ERROR", action(cancelled));
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // Only the ERROR broadcast: after the cancel, LOAD sends no PLAYLIST_LOADED as well.
        assertEquals(1, broadcasts.size());
        assertNull(Audio93781_PlaylistManager.getCurrentPlaylist());
    }
}
