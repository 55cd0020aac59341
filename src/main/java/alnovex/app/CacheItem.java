/*
 * Holds the mutable state of one cache entry, which is serialized together with the map that holds
 * it.
 */
package alnovex.app;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the download status of a URI, its file and whether the file is
 * kept (pinned).
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    /**
     * A new or empty entry starts READY and unpinned, with progress 0 and an empty path.
     */
    Status status = Status.READY;
    boolean pinned;
    int progress;
    String path = "";

    /** An entry with no file, for a URI that the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
