/*
 * Exercises AudioCacheService and FileDownloader under Robolectric, with Device running the
 * services and loopers. setUp records each cache and loader broadcast in order as a short
 * "Class.EVENT subject" string. It also serves three paths from a local HTTP server: a full sound
 * file, an empty HTML answer, and a two-part file whose second half waits for a cancel. Tests open
 * the Audio93781 screen, send service intents, and check the events, cache item states and files
 * on disk.
 */
package com.garvevik.racecar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache: the screen binds AudioCacheService, which opens and merges cache files,
 * downloads through FileDownloader from a local HTTP server, deletes, saves and loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EXTRA = "com.garvevik.racecar.extra.";
    /**
     * 8192 bytes served as engine.mp3 and as each half of slow.mp3; only the length and a
     * byte-for-byte match matter.
     */
    private static final byte[] SOUND = new byte[8192];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Device device;
    /**
     * Runs on the server thread between the halves of slow.mp3; only errorsCancelAndMissingFiles
     * sets it, so other tests must not request that path.
     */
    private Runnable userCancels;

    @Before
    public void setUp() throws IOException {
        // the registry is process-wide: each test starts as a new process
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"LOADED", "FILE_NOT_FOUND", "SAVED", "DOWNLOADED", "DELETED",
                "ERROR", "CANCELLED"}) {
            filter.addAction("com.garvevik.racecar.AudioCache.broadcast." + event);
            // Each event name is listened for under both the AudioCache and the AudioCacheLoader
            // prefix, 14 actions in all.
            filter.addAction("com.garvevik.racecar.AudioCacheLoader.broadcast." + event);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String about = intent.getStringExtra(EXTRA + "FILENAME");
                // For example, action com.garvevik.racecar.AudioCache.broadcast.SAVED with
                // FILENAME audio_cache.dat is stored as "AudioCache.SAVED audio_cache.dat"; with
                // neither extra the string ends in "null", as in "AudioCache.ERROR null".
                events.add(intent.getAction().replace("com.garvevik.racecar.", "").replace("broadcast.", "") + " "
                        + (about != null ? about : intent.getStringExtra(EXTRA + "FROM_URI")));
            }
        }, filter);

        // Port 0 lets the system pick a free port, which is read back into base once the server
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/engine.mp3", exchange -> answer(exchange, "audio/mpeg", SOUND.length).close());
        // A length of 0 makes HttpExchange send a chunked body, and answer writes no bytes into
        // it, so the client gets an empty text/html answer.
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", 0).close());
        server.createContext("/slow.mp3", exchange -> {
            // Declares 16384 bytes, but answer writes only the first 8192; the flush sends them
            // before waiting on the cancel.
            OutputStream body = answer(exchange, "audio/mpeg", 2 * SOUND.length);
            body.flush();
            // the rest of the file is sent only once the user's cancel is in
            userCancels.run();
            body.write(SOUND);
            body.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sends status 200 with the given length and writes the first min(length, 8192) bytes of
     * SOUND; the caller writes the rest, if any, and closes the body.
     */
    private static OutputStream answer(HttpExchange exchange, String type, long length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, length);
        OutputStream body = exchange.getResponseBody();
        body.write(SOUND, 0, (int) Math.min(length, SOUND.length));
        return body;
    }

    /**
     * A new Device gives fresh service instances and bind answers; setup() creates, starts and
     * resumes the screen, and settle then runs the service work it started.
     */
    private ActivityController<Audio93781> openScreen() {
        device = new Device();
        ActivityController<Audio93781> screen = Robolectric.buildActivity(Audio93781.class).setup();
        device.settle();
        return screen;
    }

    /**
     * settle hands the queued intent to AudioCacheService.onStartCommand and runs its worker, so
     * the work is finished when send returns.
     */
    private void send(String action, String extra, String value) {
        app.startService(new Intent("com.garvevik.racecar.AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(EXTRA + extra, value));
        device.settle();
    }

    /** The screen binds the cache service, opens audio_cache.dat, merges the old cache once; a rerun loads it. */
    @Test
    public void screenOpensTheCacheAndMergesTheOldOneOnce() throws Exception {
        String old = base + "old.mp3";
        // An old cache under Audio93781_cache.dat holding one item flagged as downloaded.
        AudioCacheMap oldCache = new AudioCacheMap(8, null);
        oldCache.setPath(old, "old.mp3");
        oldCache.setFlag(old, true);
        oldCache.writeTo(app.getFileStreamPath("Audio93781_cache.dat"));
        ActivityController<Audio93781> screen = openScreen();
        AudioCacheService service = device.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", service.currentFilename);
        // Expected order: no audio_cache.dat yet, an ERROR with no filename or URI, then the old
        // file is loaded into the cache.
        assertEquals(Arrays.asList("AudioCacheLoader.FILE_NOT_FOUND audio_cache.dat", "AudioCache.ERROR null",
                "AudioCacheLoader.LOADED Audio93781_cache.dat", "AudioCache.LOADED Audio93781_cache.dat"), events);
        assertTrue(service.isDownloaded(old));
        // After the merge the old file is deleted and isNotFound records it.
        assertFalse(app.getFileStreamPath("Audio93781_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio93781_cache.dat"));

        // leaving: the system destroys the unbound service, which saves; then a new process starts
        screen.pause().stop().destroy();
        // Device never destroys a service, so onDestroy is called here as the system would after
        // the unbind; it writes audio_cache.dat.
        service.onDestroy();
        device.settle();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // A fresh registry, as in a new process; this time audio_cache.dat exists, so only its two
        // LOADED events are expected.
        AudioCacheService.registerCache("audio_cache.dat", null);
        events.clear();
        openScreen();
        assertEquals(Arrays.asList("AudioCacheLoader.LOADED audio_cache.dat", "AudioCache.LOADED audio_cache.dat"),
                events);
        assertTrue(device.service(AudioCacheService.class).isDownloaded(old));
    }

    /** DOWNLOAD lands the file, DELETE removes it, SAVE_CACHE writes the cache and LOAD_CACHE reads it back. */
    @Test
    public void serviceIntentsDownloadDeleteSaveAndLoad() throws Exception {
        openScreen();
        events.clear();
        AudioCacheService service = device.service(AudioCacheService.class);
        String uri = base + "engine.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        // The downloaded file lies directly in the cache directory and holds exactly the served
        // bytes.
        File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri).state);
        assertTrue(events.contains("AudioCache.DOWNLOADED " + uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        File saved = app.getFileStreamPath("audio_cache.dat");
        saved.delete();
        events.clear();
        // With an empty FILENAME the cache is saved under its current name, audio_cache.dat.
        send("SAVE_CACHE", "FILENAME", "");
        assertEquals(Arrays.asList("AudioCache.SAVED audio_cache.dat"), events);
        assertTrue(saved.exists());
        // already in the cache: nothing is downloaded, so the service does not go to the foreground
        send("DOWNLOAD", "FROM_URI", uri);
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        send("DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(Arrays.asList("AudioCache.DELETED " + uri), events);

        // the saved file still holds the item as downloaded: loading it brings that back
        events.clear();
        // Reloads audio_cache.dat as saved before the DELETE, so the flag and DOWNLOADED state
        // return although the file is gone.
        send("LOAD_CACHE", "FILENAME", "");
        assertTrue(events.contains("AudioCache.LOADED audio_cache.dat"));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri).state);
    }

    /** Error paths: an HTML answer gives ERROR, a cancel CANCELLED; CacheSyncTask clears a missing file's flag. */
    @Test
    public void errorsCancelAndMissingFiles() throws Exception {
        ActivityController<Audio93781> screen = openScreen();
        events.clear();
        AudioCacheService service = device.service(AudioCacheService.class);
        String page = base + "page.mp3";
        // page.mp3 answers text/html, and the item must end in ERROR, with no file and exactly one
        // ERROR event.
        send("DOWNLOAD", "FROM_URI", page);
        assertEquals(CacheItem.State.ERROR, service.getItem(page).state);
        assertFalse(service.isDownloaded(page));
        assertFalse(new File(service.getItemPath(page)).exists());
        assertEquals(1, events.stream().filter(e -> e.startsWith("AudioCache.ERROR ")).count());

        String slow = base + "slow.mp3";
        // The same FileDownloader instance that Device hands the DOWNLOAD intent to, so the cancel
        // reaches the running download.
        FileDownloader downloader = device.service(FileDownloader.class);
        // on a device the cancel reaches onStartCommand on the main thread while the worker downloads
        userCancels = () -> downloader.onStartCommand(new Intent("com.garvevik.racecar.FileDownloader.action.CANCEL",
                null, app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", slow)
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), 0, 1000);
        events.clear();
        // The worker blocks reading the second half until userCancels has run; the item must end
        // CANCELLED, with no file and no DOWNLOADED event.
        send("DOWNLOAD", "FROM_URI", slow);
        assertEquals(CacheItem.State.CANCELLED, service.getItem(slow).state);
        assertFalse(service.isDownloaded(slow));
        assertFalse(new File(service.getItemPath(slow)).exists());
        assertFalse(events.contains("AudioCache.DOWNLOADED " + slow));

        // a track marked downloaded whose file is gone, beside one whose file is there
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        String gone = adapter.getItem(0).uri;
        String kept = adapter.getItem(1).uri;
        // Both items get a file name and the downloaded flag, but only kept gets a real file.
        service.currentCache.setPath(gone, "gone.wav");
        service.setItemFlag(gone, true);
        service.currentCache.setPath(kept, "kept.wav");
        service.setItemFlag(kept, true);
        assertTrue(new File(service.getItemPath(kept)).createNewFile());
        // Restarting the screen runs the check that clears the flag of an item whose file is
        // missing.
        screen.pause().stop().restart().resume();
        device.settle();
        assertFalse(service.isDownloaded(gone));
        assertTrue(service.isDownloaded(kept));
    }
}
