/*
 * Marks one track as downloaded in a saved cache and writes that cache back, one request at a time
 * on the worker thread. Changes go into the map registered with AudioCacheService when there is
 * one, so the running cache sees them. Otherwise they go into a map read from the file, or a new
 * empty one, which is saved but not registered.
 */
package com.garvevik.racecar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Foreground IntentService for SET_DOWNLOADED: records KEY as downloaded to PATH in the cache
 * file AUDIO_CACHE_FILENAME (its registered map, else the file itself), saves that file and
 * broadcasts SAVED, CANCELLED or ERROR, passing on the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.garvevik.racecar.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = IdGenerator.nextId();

    /**
     * Set on the main thread by onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses the saver's notification and its "audio_cache" channel.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.racecar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.racecar.extra.KEY");
        String path = intent.getStringExtra("com.garvevik.racecar.extra.PATH");
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFrom(file) :
                        new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Only the file name is kept, e.g. a PATH ending in "/abc.mp3" stores "abc.mp3";
                // getPath rebuilds the full path from the cache folder.
                map.setPath(key, new File(path).getName());
                map.setFlag(key, true);
                // A change of state is reported to the map's status listener, if one is set.
                map.setStatus(key, CacheItem.State.DOWNLOADED);
                map.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, AUTOPLAY_INTENT included, goes back to the receiver.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
