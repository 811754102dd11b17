/*
 * Runs an Android service that keeps a cache of downloaded audio files in an AudioCacheMap keyed
 * by source URL, and hands downloads, loads and saves of that map to the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by intent. Their results come
 * back as local broadcasts to four inner receivers, which update the current map and re-broadcast
 * AudioCache.broadcast.* events for the rest of the app. A static registry maps cache file names
 * to map instances; a map is registered before a save or load is started, and only the file name
 * travels in the intent. Each queued download takes a foreground hold counted in foregroundCount.
 * When the last hold is released, the map is saved if lastModifiedTime is newer than
 * lastSavedTime. Saves and loads are serialized through savingFilename, loadingFilename and
 * pendingFilename, so a load of a file that is being saved waits for the save's result.
 */
package com.garvevik.racecar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusPoller {
    /**
     * Name of the cache file the current map belongs to. Download results are matched against it
     * to decide whether they belong to the current map, and SAVE_CACHE and LOAD_CACHE fall back to
     * it when no file name is given. It starts empty and is changed only by openCache.
     */
    String currentFilename = "";
    /**
     * File whose load is in flight, or empty when none. startLoad ignores a second request for it,
     * and loader results are only accepted when their file name matches it.
     */
    private String loadingFilename;
    /**
     * File whose save is in flight, or empty when none. startSaver skips a file that is already
     * saving, startLoad defers a load of it, and the saver receiver ignores results for any other
     * name.
     */
    private String savingFilename;
    /**
     * Keys of downloads queued or running. The set is created on first use and set back to null
     * each time it empties, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * A load deferred by startLoad because its file was being saved. Each saver outcome (saved,
     * cancelled or error) starts it and clears it.
     */
    private String pendingFilename = "";
    /**
     * Number of foreground holds taken by download. Every finished, cancelled or failed pending
     * download decrements it. At zero or below it is reset to 0, the map is saved if changed, and
     * the service leaves the foreground.
     */
    private int foregroundCount;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Map the service works on. openCache and a merge-and-delete load replace it, and onDestroy
     * sets it to null, which is why every accessor below checks it.
     */
    AudioCacheMap currentCache;
    /**
     * Set on every status change and after each accepted load; compared with lastSavedTime by
     * hasChangedSinceSave.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Time startSaver launched the current save, copied into lastSavedTime only when that save
     * reports success. Example: a change at t=1000, a save started at 1200, another change at 1300
     * and success at 1500 leave lastSavedTime=1200 < 1300, so the next saveIfChanged writes again.
     */
    private long saveStartedTime;
    private AudioCacheMap.ItemListener itemListener = new AudioCacheMap.ItemListener() {
        // Turns the map's delete result into a DELETED broadcast, or an ERROR broadcast carrying
        // the localized unable_to_delete_file message with the path.
        @Override
        public void onDeleteResult(final String key, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    private StatusListener cacheStatusListener = new StatusListener() {
        // Every status change in the map stamps lastModifiedTime, which is what makes
        // saveIfChanged write later, then broadcasts STATUS_CHANGE and forwards the change to
        // externalListener if one is set.
        @Override
        public void onStatusChanged(String key, CacheItem.State s) {
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatusChange(key, s);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, s);
            }
        }
    };
    /**
     * Optional second receiver of status changes, called after the broadcast when non-null.
     */
    private StatusListener externalListener;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground notification and every progress update share the
     * same channel and settings.
     */
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so every instance of the service and any caller of getCache see the same maps. It
     * stays null until the first registerCache with a non-empty name, and until then getCache
     * returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Value passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Creates a map in the constructor so currentCache is set before onCreate. Its statusListener
     * is attached only in onCreate.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(getDefaultCacheSize(), itemListener);
    }

    /**
     * Each call adds one hold and posts the notification under the same id that progress updates
     * use. Repeated calls therefore update one notification rather than adding more.
     */
    private void startDownloadForeground(Notification n) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * A null or empty filename is ignored. A null cache removes the entry for that name, and a
     * non-null one replaces any map already registered under it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes under the key "notfound_" + filename. An empty name
     * returns false without touching preferences. The name must not be null, since its length is
     * read before any check.
     */
    static boolean isNotFound(Context ctx, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Does nothing for a null or empty name, a null map, or a file that is already saving. The map
     * is registered under the name before the saver starts, and the start time is stamped before
     * launch. ContextCompat.startForegroundService starts the saver as a foreground service on
     * Android 8.0 and later and as a plain service before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
            cache != null && !filename.equals(savingFilename)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            i.putExtra("com.garvevik.racecar.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartedTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Sets the persistent "notfound_" + filename flag that isNotFound reads. apply() writes it to
     * disk asynchronously, but the in-memory preferences show it at once.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFilename. While that name is still empty, startSaver ignores the call
     * even if the map has changed.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * The comparison is strict: equal timestamps, including both still 0 on a fresh service, count
     * as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate. Ongoing and
     * only-alert-once let progress updates replace the content quietly, and the builder is kept so
     * setContentText and setProgress calls accumulate on it.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new android.support.v4.app.NotificationCompat
                .Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(android.support.v4.app.NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a key that is already in the set changes nothing, so repeated DOWNLOADING broadcasts
     * for one key are harmless.
     */
    private void trackPendingUrl(String key) {
        if (pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(key);
    }

    @Override
    public IBinder onBind(Intent i) {
        return new ServiceBinder<>(this);
    }

    /**
     * The notification channel must exist before startForeground posts on Android 8.0 and later,
     * so it is created here. It uses low importance, is hidden on the lock screen, and has no
     * badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY instance with a fresh one, so the
        // status listener below is never attached to the shared EMPTY object.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), itemListener);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only if not already present. LocalBroadcastManager delivers
        // only broadcasts sent within this process, and CATEGORY_DEFAULT must also be on the
        // sender's intent for the filter to match.
        if (fileDownloaderReceiver == null) {
            IntentFilter intents =
                new IntentFilter("com.garvevik.racecar.FileDownloader.broadcast.DOWNLOADED");
            intents.addAction("com.garvevik.racecar.FileDownloader.broadcast.DOWNLOADING");
            intents.addAction("com.garvevik.racecar.FileDownloader.broadcast.PROGRESS");
            intents.addAction("com.garvevik.racecar.FileDownloader.broadcast.CANCELLED");
            intents.addAction("com.garvevik.racecar.FileDownloader.broadcast.ERROR");
            intents.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    fileDownloaderReceiver,
                    intents
                );
            }
        }
        if (saverReceiver == null) {
            IntentFilter intents =
                new IntentFilter("com.garvevik.racecar.AudioCacheSaver.broadcast.SAVED");
            intents.addAction("com.garvevik.racecar.AudioCacheSaver.broadcast.CANCELLED");
            intents.addAction("com.garvevik.racecar.AudioCacheSaver.broadcast.ERROR");
            intents.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                    saverReceiver,
                    intents
                );
                // Gives savingFilename a non-null start value together with the receiver that
                // clears it.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intents =
                new IntentFilter("com.garvevik.racecar.AudioCacheLoader.broadcast.LOADED");
            intents.addAction("com.garvevik.racecar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intents.addAction("com.garvevik.racecar.AudioCacheLoader.broadcast.CANCELLED");
            intents.addAction("com.garvevik.racecar.AudioCacheLoader.broadcast.ERROR");
            intents.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    intents
                );
                // Gives loadingFilename a non-null start value, matching savingFilename above.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intents =
                new IntentFilter("com.garvevik.racecar.AudioCacheUpdater.broadcast.SAVED");
            intents.addAction("com.garvevik.racecar.AudioCacheUpdater.broadcast.CANCELLED");
            intents.addAction("com.garvevik.racecar.AudioCacheUpdater.broadcast.ERROR");
            intents.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    intents
                );
            }
        }
    }

    /**
     * Receivers are removed first. saveIfChanged then launches a last save while currentCache is
     * still set, because startSaver needs the map. Only after that are the listeners cleared, so a
     * map kept in the static registry no longer calls back into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.itemListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Makes filename's map current. If none is registered, a fresh empty map is created,
     * registered and loaded from storage. If one exists, the listeners are moved onto it and, when
     * init is true, the previous current map's items are merged into it. With init false, or with
     * no registered map, the previous map's items are not carried over.
     */
    void openCache(String filename, boolean init) {
        AudioCacheMap cache = getCache(filename);
        // The previous map may stay in the registry, so it must not keep calling this service.
        if (currentCache != null && currentCache != cache) {
            currentCache.statusListener = null;
            currentCache.itemListener = null;
        }
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), itemListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            startLoad(filename);
        } else {
            cache.itemListener = itemListener;
            cache.statusListener = cacheStatusListener;

            // If we already have a current cache, merge new cache items into
            // the one that is newly loaded
            if (init) {
                if (currentCache != null) {
                    if (cache != currentCache) {
                        cache.mergeFrom(currentCache);
                    }
                }
            }

            currentCache = cache;
        }
        // Set last, whichever branch ran, so download results tagged with this name count as
        // current from now on.
        currentFilename = filename;
    }

    /**
     * Saves the current map under any name, not only currentFilename; the map is registered under
     * that name as well.
     */
    void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * At most one load per filename runs at a time. A request for the file already loading is
     * ignored, and one for the file being saved waits until the save has ended.
     */
    void startLoad(String filename) {
        // Checked before the loading test, so a file that is both saving and loading is deferred
        // rather than ignored.
        if (filename != null && filename.length() > 0 && filename.equals(savingFilename)) {
            pendingFilename = filename;
        } else if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.garvevik.racecar.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i);
            // When this call is the deferred load starting at last, the deferral is cleared.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Returns "" when no map exists, which is only the case after onDestroy.
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Plain queueing: no overwrite and no autoplay. The return value is the same as download's.
     */
    public boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Takes a foreground hold only once a download is queued, so a call that returns early because
     * the file is already cached or the network is unavailable takes none. A key that is already
     * pending returns true without taking another hold.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A key already in flight returns true before any other check; isPending itself returns
        // false for a null key.
        if (isPending(key)) return true;

        if (currentCache != null && key != null && key.length() > 0) {
            // A cached key whose file still exists is only re-marked READY and announced as
            // ALREADY_IN_CACHE. If the file is gone from disk, it falls through to a fresh
            // download, as it does when overwrite is true.
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getPath(key);
                File existingFile = new File(path);
                if (existingFile.exists()) {
                    currentCache.setStatus(key, CacheItem.State.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Returns false while offline, before any foreground hold or status change.
            if (!NetworkChecker.isNetworkAvailable()) return false;

            android.support.v4.app.NotificationCompat.Builder builder =
                getNotificationBuilder();
            // Content text is reset so a file name from a previous progress update is not shown
            // for the new download.
            startDownloadForeground(builder.setContentText("").build());
            currentCache.setStatus(key, CacheItem.State.QUEUED);

            // Make sure the cache directory exists before downloading into it
            File dir = new File(currentCache.getDirectory());
            dir.mkdirs();
            // The generated name goes through setPath, and the path is read back from the map for
            // TO_PATH, so the downloader writes where the map expects the file.
            String fileName = currentCache.generateFileName(key);
            currentCache.setPath(key, fileName);

            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("com.garvevik.racecar.extra.FROM_URI", key);
            i.putExtra("com.garvevik.racecar.extra.TO_PATH", currentCache.getPath(key));
            i.putExtra("com.garvevik.racecar.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.garvevik.racecar.extra.AUTOPLAY", autoplay);
            // The cache file name rides along so the result can be matched to this map. If the
            // current file has changed by the time the result comes back, the receiver hands the
            // result to AudioCacheUpdater instead.
            i.putExtra("com.garvevik.racecar.extra.AUDIO_CACHE_FILENAME", currentFilename);
            i.putExtra("com.garvevik.racecar.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                i.putExtra("com.garvevik.racecar.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            i.putExtra("com.garvevik.racecar.extra.OVERWRITE", false);
            // The downloader receives text/html as the only entry in its UNACCEPTABLE_MIME_TYPES
            // list.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            i.putStringArrayListExtra(
                "com.garvevik.racecar.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

            startService(i);

            // Tracked after the downloader is started; from here on, a repeat request for the key
            // returns early at isPending.
            trackPendingUrl(key);

            return true;
        }
        return false;
    }

    boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Returns true once the key is cached with network available, even if its path is empty or the
     * deletion later fails. It returns false for a null or empty key, while offline, for an
     * uncached key, or after onDestroy. An existing file is deleted asynchronously by FileDeleter;
     * a missing file just has its flag cleared and its status set back to READY at once.
     */
    public boolean deleteItem(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (NetworkChecker.isNetworkAvailable()) {
                if (currentCache.isCached(key)) {
                    final String path = currentCache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // the map the item is in, should another become current meanwhile
                            final AudioCacheMap cache = currentCache;
                            new FileDeleter(new FileDeleter.Callback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setFlag(key, false);
                                        cache.setStatus(key, CacheItem.State.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(
                                            key,
                                            getString(
                                                R.string.unable_to_delete_file,
                                                path
                                            ));
                                    }
                                } })
                            .execute(path);
                        } else {
                            currentCache.setFlag(key, false);
                            currentCache.setStatus(key, CacheItem.State.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true makes Android call onRebind rather than onBind when a client binds again.
        return(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond getting the service
     * running. START_NOT_STICKY means Android does not recreate the service after killing it
     * unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        String action = i.getAction();
        if (action.equals("com.garvevik.racecar.AudioCache.action.START")) {
        } else if (action.equals("com.garvevik.racecar.AudioCache.action.SAVE_CACHE")) {
            String filename = i.getStringExtra("com.garvevik.racecar.extra.FILENAME");
            // A missing name falls back to currentFilename. If both are empty, startSaver ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, only if a status changed
            // after the last successful save began.
            if (!i.getBooleanExtra("com.garvevik.racecar.extra.ONLY_IF_CHANGED", false) ||
                hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.garvevik.racecar.AudioCache.action.LOAD_CACHE")) {
            String filename = i.getStringExtra("com.garvevik.racecar.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // startLoad ignores a null or empty name, so a request with no name and no current
            // file does nothing.
            startLoad(filename);
        } else if (action.equals("com.garvevik.racecar.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garvevik.racecar.AudioCache.action.DOWNLOAD")) {
            String key = i.getStringExtra("com.garvevik.racecar.extra.FROM_URI");
            boolean overwrite = i.getBooleanExtra("com.garvevik.racecar.extra.OVERWRITE", false);
            boolean autoplay = i.getBooleanExtra("com.garvevik.racecar.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                i.getParcelableExtra("com.garvevik.racecar.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; the caller learns the outcome from the broadcasts.
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garvevik.racecar.AudioCache.action.DELETE")) {
            String key = i.getStringExtra("com.garvevik.racecar.extra.FROM_URI");
            // Deletion results reach callers only as DELETED or ERROR broadcasts.
            deleteItem(key);
        }

        return(Service.START_NOT_STICKY);
    }

    /**
     * These accessors forward to currentCache and return neutral values (no change,
     * CacheItem.empty(), false or "") when it is null, as it is after onDestroy.
     */
    public void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    public void setItemStatusWithProgress(String key, int progress, CacheItem.State s) {
        if (currentCache != null) {
            currentCache.setStatusWithProgress(key, progress, s);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public void setItemStatus(String key, CacheItem.State s) {
        if (currentCache != null) {
            currentCache.setStatus(key, s);
        }
    }

    public CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isDownloaded(String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    public boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public String getItemFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT so that receivers filtering on that category match
     * it.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.racecar.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.racecar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.racecar.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.racecar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A bare error: FILE is empty and no ERROR_MESSAGE is attached, unlike broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.racecar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.racecar.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.racecar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.racecar.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvevik.racecar.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String key, CacheItem.State s) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.racecar.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so a receiver gets it back with
        // CacheItem.State.valueOf.
        intent.putExtra("com.garvevik.racecar.extra.STATUS", s.name());
        intent.putExtra("com.garvevik.racecar.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.racecar.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.racecar.extra.FROM_URI", uri);
        intent.putExtra("com.garvevik.racecar.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.racecar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.racecar.extra.FROM_URI", uri);
        intent.putExtra("com.garvevik.racecar.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.racecar.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.racecar.extra.FROM_URI", uri);
        intent.putExtra("com.garvevik.racecar.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tracks FileDownloader results. A result applies to the current map when its cache file name
     * is currentFilename, or when the current map already reports the URI as downloaded.
     * Finishing, cancelling or failing a pending download releases one foreground hold, and
     * releasing the last one triggers saveIfChanged and stopForeground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename =
                intent.getStringExtra("com.garvevik.racecar.extra.AUDIO_CACHE_FILENAME");
            // A null AUDIO_CACHE_FILENAME counts as another file, so such a result applies to the
            // current map only through the isDownloaded test.
            boolean isCurrentCache = audioCacheFilename != null &&
                audioCacheFilename.equals(currentFilename);
            if ("com.garvevik.racecar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download has begun
                String fromUri =
                    intent.getStringExtra("com.garvevik.racecar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isDownloaded(fromUri)) {
                        String toPath =
                            intent.getStringExtra("com.garvevik.racecar.extra.TO_PATH");

                        currentCache.setStatus(fromUri, CacheItem.State.DOWNLOADING);

                        // Adds the key in case the download was started by another path, so the
                        // later result releases a hold.
                        trackPendingUrl(fromUri);

                        Intent i = new Intent();
                        i.setAction("com.garvevik.racecar.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.garvevik.racecar.extra.FROM_URI", fromUri);
                        i.putExtra("com.garvevik.racecar.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.garvevik.racecar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Download completed, and file is cached locally
                // If the autoplay flag is set, then any registered autoplay
                // pending intent should be fired.
                String fromUri =
                    intent.getStringExtra("com.garvevik.racecar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isDownloaded(fromUri)) {
                        String toPath =
                            intent.getStringExtra("com.garvevik.racecar.extra.TO_PATH");
                        // The flag is set before the status change, so STATUS_CHANGE listeners see
                        // the item already flagged.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garvevik.racecar.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent
                                .getParcelableExtra("com.garvevik.racecar.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the key is removed below, since isPending would be false
                        // afterwards.
                        boolean pendingDownloading =
                            isCurrentCache || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // For a download that was neither pending nor for the current file, no
                        // hold is released.
                        if (pendingDownloading) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file; let the
                    // updater record it there
                    if (!isCurrentCache) {
                        String toPath =
                            intent.getStringExtra("com.garvevik.racecar.extra.TO_PATH");
                        if (audioCacheFilename != null &&
                            !audioCacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.garvevik.racecar.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, which the updater receiver reads when the
                                // updater reports SAVED.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.garvevik.racecar.extra.AUDIO_CACHE_FILENAME",
                                audioCacheFilename);
                            i.putExtra("com.garvevik.racecar.extra.KEY", fromUri);
                            i.putExtra("com.garvevik.racecar.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.garvevik.racecar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                    intent.getStringExtra("com.garvevik.racecar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isDownloaded(fromUri)) {
                        long progress =
                            intent.getLongExtra("com.garvevik.racecar.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                            intent.getLongExtra("com.garvevik.racecar.extra.TOTAL_BYTES", 0);
                        String toPath =
                            intent.getStringExtra("com.garvevik.racecar.extra.TO_PATH");

                        // The label is the part of the path after the last '/', or after the last
                        // '\\' when there is no '/'. Example: "/files/audio/a1.mp3" gives
                        // "a1.mp3"; a path with neither separator is used whole, and a null path
                        // gives "".
                        String fileLabel = "";
                        if (toPath != null) {
                            fileLabel = toPath;
                            int slashIndex = fileLabel.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = fileLabel.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                fileLabel =
                                    fileLabel.substring(slashIndex + 1);
                            }
                        }

                        android.support.v4.app.NotificationCompat.Builder builder =
                            getNotificationBuilder();
                        // Byte counts are cast to int for the progress bar, so sizes above
                        // Integer.MAX_VALUE do not fit.
                        builder.setContentText(fileLabel)
                            .setProgress((int)totalBytes, (int)progress, false);

                        Notification n = builder.build();
                        // Uses the foreground notification's id, so this replaces that
                        // notification's content rather than posting a second one.
                        notificationManager.notify(
                            R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.garvevik.racecar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                    intent.getStringExtra("com.garvevik.racecar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isDownloaded(fromUri)) {
                        // The status is set for any matching result, but a hold is released only
                        // if the download was for the current file or still pending.
                        currentCache.setStatus(fromUri, CacheItem.State.CANCELLED);
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garvevik.racecar.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                    intent.getStringExtra("com.garvevik.racecar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isDownloaded(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.State.ERROR);
                        String message =
                            intent.getStringExtra("com.garvevik.racecar.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.garvevik.racecar.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The message text goes in the FILE extra; ERROR_MESSAGE is not set on
                            // this broadcast.
                            i.putExtra("com.garvevik.racecar.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's result after a download for another cache file was recorded
     * there. SAVED fires any autoplay intent and always broadcasts DOWNLOADED. SAVED, CANCELLED
     * and ERROR each release a foreground hold only when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.racecar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.racecar.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvevik.racecar.extra.PATH");

                    boolean autoplay =
                        intent.getBooleanExtra("com.garvevik.racecar.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent
                            .getParcelableExtra("com.garvevik.racecar.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Only a key this instance still tracks holds a foreground slot. Otherwise
                    // just the DOWNLOADED broadcast goes out.
                    boolean pendingDownloading = isPending(key);
                    if (pendingDownloading) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garvevik.racecar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.racecar.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garvevik.racecar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.racecar.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED result without merge-and-delete is accepted only
     * for currentFilename. With merge-and-delete, the loaded map for another name absorbs the
     * current map and takes over as current under currentFilename. After that the old file is
     * deleted, marked not found and dropped from the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.racecar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.garvevik.racecar.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean success = false;
                    boolean mergeAndDelete =
                        intent.getBooleanExtra(
                            "com.garvevik.racecar.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge-and-delete result for the current file itself is not acted on,
                        // and nothing is broadcast.
                        if (filename.length() > 0 &&
                            !filename.equals(currentFilename)) {
                            // Merges current cache with an old one and removes
                            // the old one from local storage
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    // The listeners move to the loaded map before the merge, so
                                    // status changes during mergeFrom reach this service.
                                    cache.itemListener = itemListener;
                                    cache.statusListener = cacheStatusListener;
                                    if (cache != currentCache &&
                                        currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    // currentFilename is left unchanged, so the merged map is
                                    // registered, and later saved, under the current name.
                                    registerCache(currentFilename, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                        }).execute(path);
                                }
                                // Marked even if the file was already missing, so isNotFound
                                // reports it from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheRegistry != null) {
                                    // Removes only the old name's entry; the same map stays
                                    // registered under currentFilename.
                                    cacheRegistry.remove(filename);
                                }
                                success = true;
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With init true, items gathered in the current map while the load ran are
                        // merged into the loaded map.
                        openCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        success = true;
                    }
                    if (success) {
                        // Marks the map as changed so the next saveIfChanged writes the loaded or
                        // merged state.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // A merge-and-delete load leaves loadingFilename untouched, because it
                        // belongs to a different file than the one startLoad recorded.
                        if (!mergeAndDelete) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.garvevik.racecar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.racecar.extra.FILENAME");
                // Results for a file that is not the one in flight are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.garvevik.racecar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.racecar.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "com.garvevik.racecar.extra.MERGE_AND_DELETE", false);
                // A missing old file in merge-and-delete only sets the not-found flag. No error is
                // broadcast, and loadingFilename is left unchanged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.garvevik.racecar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.racecar.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "com.garvevik.racecar.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are not reported; only the in-flight plain load is
                // reported and cleared.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFilename. Saved, cancelled and error
     * each clear savingFilename and then start any load deferred by startLoad. Only a successful
     * save moves lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.racecar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.garvevik.racecar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Together with lastModifiedTime this drives hasChangedSinceSave. The save
                    // time is the time the save started, so changes made while it was running
                    // are saved again.
                    lastSavedTime = saveStartedTime;
                    Intent i = new Intent();
                    i.setAction("com.garvevik.racecar.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garvevik.racecar.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    // Must be cleared before the deferred load below; otherwise startLoad would
                    // see the same file still saving and defer it again.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // pendingFilename is cleared afterwards, so a deferred load is started
                        // once even if startLoad itself did not clear it.
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.garvevik.racecar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.racecar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // No save time is recorded, so hasChangedSinceSave stays true and a later
                    // saveIfChanged retries.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.garvevik.racecar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.racecar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // As with cancellation, lastSavedTime stays unchanged, so the unsaved changes
                    // are written on the next saveIfChanged.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
