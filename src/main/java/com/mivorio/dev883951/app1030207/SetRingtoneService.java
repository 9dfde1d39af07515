package com.mivorio.dev883951.app1030207;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (an asset from the
 * playlist's folder, or a remote file) is copied to the matching public folder of the external
 * storage, added to MediaStore as that kind of sound and made the default; the outcome is
 * broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev883951.app1030207.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Stays ERROR unless a MediaStore uri comes back, so each intent sends exactly one result.
        String action = PREFIX + "ERROR";
        try {
            // The last path segment, e.g. ".../tracks/a.mp3" gives "a.mp3"; with no slash, the
            // whole uri.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // May be null when the extension is unknown.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            InputStream in;
            if (item.isAsset()) {
                // As the screens read assets: the uri is relative to the folder, or the whole
                // path when there is no folder.
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else if (item.isUrl()) {
                URLConnection connection = new URL(item.uri).openConnection();
                in = connection.getInputStream();
                if (connection.getContentType() != null) {
                    // The server's type wins over the guess from the name.
                    mimeType = connection.getContentType();
                }
            } else {
                throw new IOException("Not a file: " + item.uri);
            }
            Uri uri;
            try {
                uri = addSound(in, name, item.title, mimeType, type);
            } finally {
                // Closed here whatever addSound does; copy closes only its output.
                in.close();
            }
            // Null when the MediaStore insert before Android 10 fails; the broadcast is then
            // ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to set " + item.uri, e);
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder of its kind of sound and adds it to MediaStore as
     * that kind; returns its MediaStore uri.
     */
    private Uri addSound(InputStream in, String name, String title, String mimeType, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Only one flag is true for the three known types; any other type sets none, though it is
        // filed under ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, MediaStore names the file and the copy is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            copy(in, getContentResolver().openOutputStream(uri));
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        // The result is ignored: if the folder cannot be made, the FileOutputStream below throws.
        dir.mkdirs();
        // A file of the same name in that folder is overwritten.
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        // Before Android 10 this path is what ties the MediaStore row to the copied file.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Closes out even when a read or write fails; in is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Every type other than notification or alarm goes to ringtones.
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
