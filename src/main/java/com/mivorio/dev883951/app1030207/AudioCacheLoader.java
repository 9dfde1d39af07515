/*
 * Loads a saved cache index in the background. onHandleIntent reads the named file from
 * app-private storage, parses it into an AudioCacheMap and registers it with AudioCacheService. It
 * then broadcasts the outcome locally, carrying the request's extras.
 */
package com.mivorio.dev883951.app1030207;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a map, registers the map with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
        String outcome;
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            outcome = "LOADED";
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        Intent result = new Intent("com.mivorio.dev883951.app1030207.AudioCacheLoader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver see which file and options this result
        // answers.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        FileInputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The bytes are decoded only once the whole file is read, so a multi-byte UTF-8 character
        // split across two buffer reads still decodes correctly.
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
    }
}
