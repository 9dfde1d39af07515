package com.mivorio.dev883951.app1030207;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache map that is not the current one: action SET_DOWNLOADED
 * marks KEY as downloaded to PATH in the index file AUDIO_CACHE_FILENAME (its registered map, else
 * the file's content) and saves the file. It broadcasts SAVED or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, like the saver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mivorio.dev883951.app1030207.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.PATH");
        // Starts as SAVED, unlike the saver; only an IOException or JSONException turns it to
        // ERROR.
        String outcome = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last name of PATH is kept: "dir/a.mp3" is stored as "a.mp3".
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        Intent result = new Intent("com.mivorio.dev883951.app1030207.AudioCacheUpdater.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied back, so listeners get KEY, PATH and AUTOPLAY with the
        // outcome.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
