/*
 * Keeps a per-key record of cached audio files, with each key mapped to a CacheItem holding file
 * name, saved flag, state and progress. Writers go through item, which creates an entry on first
 * touch, while readers such as isCached and getState fall back to a detached empty item without
 * adding one. save and load turn the map into a count-prefixed binary file in app-private storage
 * and back, and merge combines two maps. File paths resolve against the static directory shared by
 * every instance.
 */
package com.bramedex.lampong;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheMap {

    public interface AudioCacheMapListener {
        void onFileDeleted(String sourceName, String filePath, boolean successful);
    }

    public static final AudioCacheMap defaultInstance = new AudioCacheMap(null);
    static String directory = ""; // set by AudioCacheService.onCreate

    AudioCacheMapListener listener;
    TrackInfoHolder.StatusListener statusChangeListener;
    /**
     * ConcurrentHashMap, so computeIfAbsent in item is atomic and two callers touching the same
     * new key get the same CacheItem.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(AudioCacheMapListener listener) {
        this.listener = listener;
    }

    private CacheItem item(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).saved;
    }

    public void setCached(String key, boolean saved) {
        item(key).saved = saved;
    }

    /**
     * Creates the entry if missing; only a real change of state notifies statusChangeListener, so
     * setting the same state again is silent.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            if (statusChangeListener != null) {
                statusChangeListener.onStatusChanged(key, state);
            }
        }
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Unlike the other setters, this one ignores keys not yet in the map rather than creating
     * them.
     */
    public void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * For unknown keys this returns a fresh CacheItem that is not stored, so changes made to it
     * never reach the map.
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    // The path of the key's file in the cache folder; a key that is not in the map is taken as a file name there.
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.file : key;
        // An item whose file is still the default empty name gives an empty path rather than the
        // directory itself.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The hex hash prefix keeps two keys ending in the same file name apart. In the last path
     * segment, characters other than letters, digits, underscore, dot and hyphen become
     * underscores; for example, a key ending in /a+b.mp3 gives hex(hash) + "_a_b.mp3". A key with
     * no path segment gives the hex hash alone.
     */
    public String generateFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
    }

    public void setFileName(String key, String fileName) {
        item(key).file = fileName;
    }

    // Takes the other map's items, except where this one has the file already
    public void merge(AudioCacheMap other) {
        // Items are put by reference, so afterwards both maps share those CacheItem objects; an
        // entry this map holds but has not marked saved is replaced.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!isCached(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void save(Context context, String filename) throws IOException {
        // Snapshot first so the count written matches the number of records written, even if
        // another thread changes the map meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // MODE_PRIVATE replaces any existing file. Each record is key, file, saved, state name,
        // progress, and load must read them in exactly this order.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.file);
                out.writeBoolean(item.saved);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * The returned map has no listener and no statusChangeListener.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The leading int is the record count; a count of 0 or less yields an empty map, and a
            // state name not in CacheState makes valueOf throw IllegalArgumentException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.file = in.readUTF();
                item.saved = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
