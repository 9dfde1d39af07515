package com.mivorio.dev883951.app1030207;

/**
 * One entry of the audio cache: the name of the cached file inside the cache directory, whether
 * the file is held in the cache (pinned), the entry's status and a size.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Starts as "" rather than null.
     */
    public String filename = "";
    public boolean pinned;
    public Status status = Status.NONE;
    /**
     * 0 until set; package-private, unlike the other fields.
     */
    int size;

    /**
     * A fresh untracked item: no file, not pinned, status NONE.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
