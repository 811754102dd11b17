package com.garvevik.racecar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that reads a cache map from a file in the app's files folder, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.garvevik.racecar.AudioCacheLoader.broadcast.";

    /**
     * Set when the service is destroyed while a load may still be running.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.racecar.extra.FILENAME");
        // The extra must be a plain file name; getFileStreamPath rejects a name that contains a
        // path separator.
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFrom(file);
                // Checked after the read, so a service destroyed during the read does not register
                // the map.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Passes all the request's extras back, so receivers get FILENAME and MERGE_AND_DELETE
        // along with the result.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
