package com.mivorio.dev883951.app1030207;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: url -> CacheItem, oldest first. When it holds more items than its size, the
 * oldest items are dropped and their files deleted, each deletion reported to the deleteListener.
 * Its methods are synchronized because the saver, loader and updater services use maps on their
 * worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /** Placeholder for "no map"; AudioCacheService replaces it with a real map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int size;
    /**
     * Insertion order is age order: the first entry is the oldest, the one trim drops first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache folder on external storage (the path of Context.getExternalCacheDir()/audio).
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev883951.app1030207/cache/audio").getAbsolutePath();
    }

    /**
     * A name for the url's file that no file in the cache directory has yet: a hash of the url
     * plus the extension of its last path segment, numbered when taken.
     */
    String generateFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        // The extension, dot included, is kept only if it has at most 5 characters. "track.flac"
        // keeps ".flac" (10 - 5 = 5); "clip.jpeg2k" keeps none (11 - 4 = 7).
        String extension = (dot >= 0 && segment.length() - dot <= 5) ? segment.substring(dot) : "";
        // url.hashCode() is printed as unsigned hex, so a negative hash still gives a name without
        // a minus sign.
        String base = Integer.toHexString(url.hashCode());
        String name = base + extension;
        // A name that is taken is numbered, e.g. "1a2b3c.mp3", then "1a2b3c_1.mp3", then
        // "1a2b3c_2.mp3".
        for (int i = 1; new File(getDirectory(), name).exists(); i++) {
            name = base + "_" + i + extension;
        }
        return name;
    }

    /**
     * The path of the key's file in the cache directory. A key that is not tracked is taken as a
     * file name (the screens pass CacheItem.filename).
     */
    synchronized String getCachePath(String key) {
        CacheItem item = items.get(key);
        return getDirectory() + File.separator + ((item != null) ? item.filename : key);
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Never returns null; an untracked url gives an empty item.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized String getItemName(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.filename : "";
    }

    synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // An item counts as cached only when it is pinned.
        return item != null && item.pinned;
    }

    synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    synchronized void setCached(String url, boolean cached) {
        // Each setter creates the item if it is missing, which can trim the oldest ones.
        obtain(url).pinned = cached;
    }

    synchronized void setFileName(String url, String filename) {
        obtain(url).filename = filename;
    }

    synchronized void setSize(String url, int size) {
        obtain(url).size = size;
    }

    /**
     * Tells the statusListener when the status really changes.
     */
    synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = obtain(url);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    synchronized void setSizeAndStatus(String url, int size, CacheItem.Status status) {
        // Both are set under one lock, so the status listener already sees the new size.
        setSize(url, size);
        setStatus(url, status);
    }

    /**
     * Folds another map's items into this one. The other map's item wins for a url both hold, and
     * its items count as the newest.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // A url that is already held keeps its old position on a plain put, so it is
                // removed first to move it to the newest end.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    /**
     * Does not lock; every caller is synchronized on this map.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest items while there are more than size. A dropped item's file, if it has one
     * on disk, is deleted in the background and the result reported to the deleteListener.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Age alone decides what is dropped, so pinned items are dropped like any other.
        while (items.size() > size && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            final String key = eldest.getKey();
            String filename = eldest.getValue().filename;
            if (filename != null && filename.length() > 0) {
                final String path = getDirectory() + File.separator + filename;
                if (new File(path).exists()) {
                    // The file is deleted on a background task, so deleteListener is called later,
                    // after trim has returned.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (deleteListener != null) {
                                deleteListener.onDelete(key, path, result);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Items are written oldest first, so fromJson rebuilds them in the same age order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("filename", item.filename)
                    .put("pinned", item.pinned)
                    .put("status", item.status.name())
                    .put("size", item.size));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        // The loaded map has the default size and no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.filename = o.getString("filename");
            item.pinned = o.getBoolean("pinned");
            // An unknown status name throws IllegalArgumentException, not JSONException.
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.size = o.getInt("size");
            // Items are put directly, without trimming, so a file with more items than the size
            // keeps all of them until the next addition or merge.
            map.items.put(o.getString("key"), item);
        }
        return map;
    }
}
