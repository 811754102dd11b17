/*
 * Saves one cache map per request on the IntentService worker thread. onStartCommand puts the
 * service in the foreground with the shared notification before the request is queued.
 * onHandleIntent then looks the map up in AudioCacheService, writes it, leaves the foreground and
 * broadcasts the result. onDestroy raises the flag that onHandleIntent checks before writing.
 */
package com.garvevik.racecar;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService that writes the cache map registered under FILENAME with
 * AudioCacheService to that file in the app's files folder, and broadcasts SAVED, CANCELLED or
 * ERROR with the FILENAME extra.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.garvevik.racecar.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = IdGenerator.nextId();

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's foreground services show, on the "audio_cache" channel.
     */
    static Notification createNotification(Service service) {
        // Channels exist from Android O on; creating one on every start is harmless, since a
        // channel whose id already exists is not replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                "audio_cache",
                service.getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW));
        }
        // Below Android O the channel id goes unused.
        return new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.saving_audio_cache))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.racecar.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        // Cancellation wins over every other outcome; a map not registered under the name yields
        // ERROR and nothing is written.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                // writeTo holds the map's lock for the whole write, so changes from the service
                // wait until it ends.
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Runs for every outcome, removing the notification before the result is broadcast.
        stopForeground(true);
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is passed back, not the request's other extras.
        broadcastIntent.putExtra("com.garvevik.racecar.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
