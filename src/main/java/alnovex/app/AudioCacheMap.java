/*
 * Holds per-URI cache entries in a concurrent map and saves the whole object to an app-private
 * file by Java serialization. Getters return a detached empty CacheItem for unknown keys, while
 * setters create the entry on first use through entry(). Both listeners are transient, so a map
 * returned by read has neither until they are set again.
 */
package alnovex.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, keyed by URI. It is saved to and read from an app-private
 * file; its listeners are not saved.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A map that holds nothing, for where no cache file is open. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onDeleted(String key, String path, boolean isSuccess);
    }

    /** Told when an entry's status changes. */
    transient volatile AudioCacheInterface.StatusListener statusListener;
    /** Told when merge has deleted, or failed to delete, a file that another map held. */
    transient volatile DeleteListener deleteListener;

    /**
     * ConcurrentHashMap accepts no null key, which is why containsEntry and getItem check for one.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // try-with-resources closes the stream on every path. A missing file throws
        // FileNotFoundException from openFileInput, and it reaches the caller unchanged.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new InvalidObjectException(e.toString());
        }
    }

    void write(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    /**
     * Adds the other map's entries that this one lacks. Where both hold a key with different
     * cached files, this map's file is kept and the other's is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // putIfAbsent returns null when the other map's entry was added, by reference and not
            // copied. Otherwise it returns the entry this map already had.
            CacheItem mine = items.putIfAbsent(entry.getKey(), entry.getValue());
            CacheItem theirs = entry.getValue();
            // Deletes only when both sides are pinned to different paths. Example: mine pinned at
            // A and theirs pinned at B means B is deleted and A kept; the same path on both sides
            // deletes nothing.
            if (mine != null && mine.pinned && theirs.pinned && !mine.path.equals(theirs.path)) {
                final String key = entry.getKey();
                final String path = theirs.path;
                // The listener is read once, when FileDeleter reports isSuccess, because the
                // volatile field may have changed or become null by then.
                new FileDeleter(isSuccess -> {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, isSuccess);
                    }
                }).execute(path);
            }
        }
    }

    boolean containsEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** Returns the key's entry, or an empty one that is not added when the map has none. */
    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The empty item is not stored, so changes made to it are lost; setters use entry()
        // instead.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem entry(String key) {
        // Stores an empty entry on first use. The key must not be null, because ConcurrentHashMap
        // rejects a null key.
        return items.computeIfAbsent(key, k -> CacheItem.empty());
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** Tells statusListener only when the status changes. */
    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            AudioCacheInterface.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /** A key is cached while its file is pinned. */
    boolean isCached(String key) {
        return getItem(key).pinned;
    }

    void setPinned(String key, boolean isPinned) {
        entry(key).pinned = isPinned;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    void setPath(String key, String path) {
        entry(key).path = path;
    }

    String getDirectory() {
        return CachePrefs.getDirectory();
    }

    /** Names the file of a URI in getDirectory(): the hex SHA-1 of the URI, one file per URI. */
    String createPath(String uri) {
        try {
            StringBuilder name = new StringBuilder();
            // SHA-1 gives 20 bytes, so the name has 40 hex digits, and the same URI always maps to
            // the same file.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                // %02x with a byte prints its unsigned value in two digits: 10 gives 0a and -1
                // gives ff.
                name.append(String.format("%02x", b));
            }
            return new File(getDirectory(), name.toString()).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
