/*
 * Keeps per-source entries (file name, pinned flag, state, position) in one map guarded by the
 * object's monitor. Setters create an entry on demand, while getters fall back to the empty item,
 * so reads never add keys. State changes go to statusListener and deletions during merge go to
 * deleteListener; each listener is read once into a local, so a concurrent reassignment can't null
 * it between the check and the call. write and read share one binary layout, which the cache
 * services move to and from private files.
 */
package com.obneren.Mouh_Milano_2019;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache's items, keyed by source uri, and where their files lie. Safe to use from
 * several threads. Saved to and read from the app's private files by the cache's helper services.
 */
public class AudioCacheMap {

    /**
     * Told after the map tried to delete a file.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * First int of every saved map; read rejects any other value.
     */
    private static final int FORMAT_VERSION = 1;

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int initialSize, DeleteListener deleteListener) {
        this.items = new HashMap<>(initialSize);
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores a blank entry for an unknown key, so every setter works on a new key.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /**
     * The item of key, or the empty item when the map doesn't hold it.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The listener runs outside the map's lock, so it may call back into the map.
     */
    public void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStateChange(key, state);
        }
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setItemValue(String key, int value) {
        item(key).position = value;
    }

    public void setItemValue(String key, int value, CacheItem.CacheState state) {
        setItemValue(key, value);
        setState(key, state);
    }

    public void setCached(String key, boolean cached) {
        item(key).pinned = cached;
    }

    public boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public String getFilename(String key) {
        String name = getItem(key).path;
        return name != null ? name : "";
    }

    public void setFilename(String key, String filename) {
        item(key).path = filename;
    }

    /**
     * The full path of key's file, or "" when it has none.
     */
    public String getPath(String key) {
        String name = getFilename(key);
        // Example: a stored name "1a2b3c4d.mp3" becomes getDirectory() plus "/1a2b3c4d.mp3"; no
        // name gives "" rather than the bare directory.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * A file name for key's download: one name per source, with its extension.
     */
    public String generateFilename(String key) {
        String last = key.substring(key.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        int dot = last.lastIndexOf('.');
        return String.format("%08x", key.hashCode()) + (dot >= 0 ? last.substring(dot) : "");
    }

    /**
     * The cache folder on external storage, in the app's own files there.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/AudioCache").getPath();
    }

    /**
     * Takes in the items of other that this map lacks. Where both hold a downloaded file of the
     * same source under different names, other's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Copies other's entries under other's lock alone, so the two maps' monitors are never
        // held together and merging in both directions can't deadlock.
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            CacheItem theirs = entry.getValue();
            CacheItem ours;
            synchronized (this) {
                ours = items.get(entry.getKey());
                // Theirs wins when we lack the key or when only theirs is pinned; otherwise ours
                // is kept.
                if (ours == null || !ours.pinned && theirs.pinned) {
                    items.put(entry.getKey(), theirs);
                    continue;
                }
            }
            // Reached only with ours pinned. When theirs is also pinned under another file name,
            // their file is removed outside the lock; for example, ours "a.mp3" and theirs "b.mp3"
            // deletes AudioCache/b.mp3 and reports whether delete succeeded.
            if (theirs.pinned && theirs.path != null && !theirs.path.equals(ours.path)) {
                String path = new File(getDirectory(), theirs.path).getPath();
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }

    /**
     * Layout: version, count, then for each entry the key, the file name or "" for none, pinned,
     * the state's enum name and position. The method is synchronized so the count matches the
     * entries written.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path != null ? item.path : "");
            out.writeBoolean(item.pinned);
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
        }
        out.flush();
    }

    public static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        int count = in.readInt();
        // Sized to at least the default cache size so later additions don't force early rehashing;
        // loaded maps have no delete listener.
        AudioCacheMap map = new AudioCacheMap(Math.max(count, AudioCacheService.defaultCacheSize()), null);
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            String path = in.readUTF();
            // Reverses write's mapping of a missing name to "".
            item.path = path.length() > 0 ? path : null;
            item.pinned = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name is reported as a read failure, like a wrong version.
                throw new IOException(e);
            }
            item.position = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
