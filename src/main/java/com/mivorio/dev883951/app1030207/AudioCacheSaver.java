package com.mivorio.dev883951.app1030207;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to that file in
 * the app's files folder, and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The service is started with startForegroundService, so it shows a notification of its own
     * (on AudioCacheService's channel) while it runs. Its id is not AudioCacheService's, so the
     * download notification stays when this service ends.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        // Starts as ERROR, so a FILENAME with no registered map and a failed write both report
        // ERROR. Only a completed write sets SAVED.
        String outcome = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                outcome = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The action ends in the outcome, e.g. "...broadcast.SAVED". The FILENAME extra tells
        // listeners which cache it was.
        Intent result = new Intent("com.mivorio.dev883951.app1030207.AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev883951.app1030207.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        String json = map.toJson();
        // MODE_PRIVATE replaces the file's earlier content, so afterwards it holds only this map's
        // JSON.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            // Closed even when the write throws; the exception still reaches the caller.
            out.close();
        }
    }

    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
