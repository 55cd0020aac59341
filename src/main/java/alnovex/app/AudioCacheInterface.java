/*
 * Methods mirror AudioCacheMap's per-key accessors for status, the pinned flag and progress. The
 * rest are file-level operations: opening and merging cache files, and queuing, downloading,
 * cancelling and deleting entries.
 */
package alnovex.app;

import android.app.PendingIntent;

/**
 * What a client that binds AudioCacheService (through ServiceBinder) may ask of it.
 */
public interface AudioCacheInterface {
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this only when a status really changes, passing the key
         * and its new status.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /** Registers the listener told of every status change; null unregisters it. */
    void setStatusListener(StatusListener listener);

    void open(String filename);

    void mergeCache(String filename);

    boolean enqueue(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    boolean isCached(String uri);

    String getFilePath(String uri);

    boolean containsEntry(String key);

    CacheItem getItem(String key);

    void setStatus(String key, CacheItem.Status status);

    void setPinned(String key, boolean isPinned);

    void setProgress(String key, int progress);
}
