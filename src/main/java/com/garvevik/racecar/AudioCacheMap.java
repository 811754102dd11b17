package com.garvevik.racecar;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: cache entries by key (the track's uri), least recently used first. When the
 * map grows beyond its capacity the eldest entry is dropped and its downloaded file deleted. The
 * methods are synchronized, so a background task can read the map while the service changes it.
 * A map is stored as a file by writeTo and read back by readFrom.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface ItemListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public StatusListener statusListener;
    public ItemListener itemListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items =
        new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // EMPTY has capacity 0, so anything put into it is evicted at once.
                if (size() > capacity) {
                    // Runs before the entry leaves the map. FileDeleter reports back later through
                    // its callback.
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };

    public AudioCacheMap(int capacity, ItemListener itemListener) {
        this.capacity = capacity;
        this.itemListener = itemListener;
    }

    /**
     * File format (DataOutputStream): int count, then per entry UTF key, UTF filename,
     * boolean downloaded, UTF state name, int progress.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        // The read map has the default size and no item listener. If the file has more entries
        // than that size, the first ones are evicted while it is read, and their downloaded files
        // are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void writeTo(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            // Entries are written least recently used first, so readFrom rebuilds the same
            // eviction order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Deletes the downloaded file of an evicted entry and tells the item listener.
     */
    private void deleteFile(final String key, CacheItem item) {
        // Only a downloaded entry that has a file name has a file on disk to delete.
        if (item.downloaded && item.filename.length() > 0) {
            final String path = getDirectory() + "/" + item.filename;
            new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onResult(boolean deleted) {
                    // Read once into a local, because the public field can be changed or cleared
                    // before the callback runs.
                    ItemListener listener = itemListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The entry for key, created when absent.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key gets a fresh empty item that is not stored, so lookups never add entries.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String getFileName(String key) {
        return getItem(key).filename;
    }

    /**
     * The full path of the entry's file in the cache folder, or "" when it has no file name.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    public synchronized void setPath(String key, String fileName) {
        obtain(key).filename = fileName;
    }

    /**
     * A file name unique to the key, keeping the extension of the uri's last segment, e.g.
     * "http://host/a/engine.mp3" gives a uuid followed by ".mp3".
     */
    public String generateFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // A name-based UUID of the key's UTF-8 bytes, so the same key always gives the same file
        // name. A uri with no last segment gets no extension.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Sets the state; a change is told to the status listener, outside the lock.
     */
    public void setStatus(String key, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        // The listener is called after the lock is released, so it can call back into the map.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setStatusWithProgress(String key, int progress, CacheItem.State state) {
        // Progress is set first, so a listener told of the new state already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, state);
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "com.garvevik.racecar/audio_cache").getPath();
    }

    /**
     * Adds copies of the other map's entries that this map lacks or that are downloaded there.
     */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The snapshot is taken and the other map's lock released before this map's lock is taken.
        // Both locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                // A downloaded entry there replaces this map's entry. Otherwise an existing entry
                // is kept. Each put counts as use and may evict the eldest entry.
                if (theirs.downloaded || !items.containsKey(entry.getKey())) {
                    CacheItem item = new CacheItem();
                    item.downloaded = theirs.downloaded;
                    item.filename = theirs.filename;
                    item.state = theirs.state;
                    item.progress = theirs.progress;
                    items.put(entry.getKey(), item);
                }
            }
        }
    }
}
