package com.garvevik.racecar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * IntentService that makes a sound the system default ringtone, notification sound or alarm
 * sound: it copies the sound into the matching public folder, adds it to MediaStore and sets it as
 * the default of that RingtoneManager type. The outcome is broadcast locally as RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.garvevik.racecar.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.garvevik.racecar.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.garvevik.racecar.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.garvevik.racecar.SetRingtoneService.ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "com.garvevik.racecar.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.garvevik.racecar.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null when the extra is missing; saveSound then throws NullPointerException, which is
        // reported as ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent broadcastIntent = new Intent();
        try {
            Uri uri = saveSound(item, folder, type);
            // Without permission to write system settings this throws SecurityException, which is
            // reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastIntent.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: SecurityException or MediaStore's IllegalArgumentException
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_sound_failed));
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Copies an asset (relative to the playlist folder) or a web item into the public folder of the
     * type, under the last segment of the item's uri, and adds it to MediaStore. Before Android 10
     * the file is written directly and its path given as DATA; from 10 on, MediaStore places the
     * file (RELATIVE_PATH) and it is written through the returned uri.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        // The file name is the last segment of the uri: "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String directory = getPublicDirectory(type);
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three handled types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // the sound is opened first, so a missing asset or a network error adds nothing to MediaStore
        try (InputStream in = openSound(item, folder)) {
            ContentResolver resolver = getContentResolver();
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // A folder name relative to shared storage, such as the Ringtones folder for
                // TYPE_RINGTONE.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = (uri != null) ? resolver.openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // A failure here shows up as an IOException when the file is opened.
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
                // The file is opened only after MediaStore accepted the row.
                out = (uri != null) ? new FileOutputStream(path) : null;
            }
            // When MediaStore refuses the row, nothing has been written.
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // The output is closed even when the copy fails.
            try (OutputStream fileOut = out) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, count);
                }
            }
            return uri;
        }
    }

    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "Audio93781" and uri "bell.mp3" give "Audio93781/bell.mp3".
            String path = (folder != null && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // An HTTP error status throws an IOException here, before anything is added to MediaStore.
        return connection.getInputStream();
    }

    private static String getPublicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // TYPE_RINGTONE and any other type go to the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
