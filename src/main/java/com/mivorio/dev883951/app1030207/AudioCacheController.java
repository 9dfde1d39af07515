package com.mivorio.dev883951.app1030207;

/**
 * Implemented by AudioCacheService. Its StatusListener is told of each cache item's status change.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * Called with the url and its new status, and only when the status has actually changed.
         */
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
