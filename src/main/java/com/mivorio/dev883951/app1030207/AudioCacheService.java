/*
 * Runs as an Android service that keeps a map of audio items keyed by URL, starts download, load
 * and save jobs in other services through intents, and follows their results through four local
 * broadcast receivers. Requests come in as action intents to onStartCommand or as direct calls to
 * the public methods, and both act on the map held in the cache field. That map reports each item
 * status change through cacheStatusListener, which stamps lastChangeTime and rebroadcasts the
 * change. A static registry holds maps by cache file name, and savingFileName and loadingFileName
 * stop a second save or load of a name that is already running. queuedUrls and activeJobCount
 * decide when the foreground notification is removed and unsaved changes are written; receivers
 * are registered in onCreate and removed in onDestroy, which also saves if needed and detaches the
 * listeners.
 */
package com.mivorio.dev883951.app1030207;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service driven by action intents and as a bound service whose public
 * methods are called directly through the binder returned from onBind.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Prefix for the SharedPreferences flags that mark cache files as not found; for a cache file
     * named "a.bin" the key is "notfound_a.bin".
     */
    private static final String NOTFOUND_ = "notfound_";

    /**
     * The receiver fields are set in onCreate only while null and are set back to null in
     * onDestroy, so each receiver is registered at most once per service instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional outside listener; cacheStatusListener passes each status change on to it after
     * broadcasting, and skips it while it is null.
     */
    private AudioCacheController.StatusListener statusListener; // our listener to send to cache

    /**
     * Name of the load in flight; startLoader ignores a request for this same name, and the loader
     * receiver sets it back to "" when a normal load ends, is cancelled or fails.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight; the saver receiver honours only results carrying this name, and
     * startSaver will not start a second save for it.
     */
    private String savingFileName;
    /**
     * Name of the cache file the cache field belongs to; "" means none is chosen, which
     * setCacheFile treats as nothing to save.
     */
    private String currentFileName = "";
    /**
     * A load waiting for a save to end; each saver outcome starts it and clears it, and
     * startLoader clears it when that name is started directly.
     */
    private String pendingFileName = "";
    private long lastChangeTime;  //  time cache data last changed
    private long lastSaveTime;   //  time cache data last saved
    private long saveStartTime;  //  time the running save started

    /**
     * Set in onCreate; every broadcast and receiver registration in this class goes through it, so
     * these intents stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so settings such as the progress bar stay on it until a later call
     * changes them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Null when empty: created by the first markQueued and set back to null whenever a removal
     * leaves it empty.
     */
    private Set<String> queuedUrls; // the urls of queued downloads
    /**
     * Raised by showForegroundNotification and lowered by the job-end handlers, then clamped at
     * zero; reaching zero saves changes and leaves the foreground state.
     */
    private int activeJobCount; //  the number of active job items (downloading, etc)

    /**
     * Size argument passed to each AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to every map this service creates or adopts; a true result broadcasts DELETED with
     * the key and path, a false one broadcasts ERROR with a message that names the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field initializer does not attach cacheStatusListener; onCreate does that, after
     * replacing the map if it is null or the shared EMPTY instance.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

    /**
     * Stamps lastChangeTime before anything else, so every status change counts as an unsaved
     * change for hasUnsavedChanges and saveIfChanged.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(file, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered and before
        // any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // used in getNotificationBuilder, and low importance, secret lock screen visibility, no
        // badge, lights or vibration keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Rebuilds the map if none is set or it is the shared EMPTY map, then attaches the status
        // listener, which the field initializer leaves unset.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // register broadcast receivers
        if (null == downloaderReceiver) {
            // Listens for the five result actions of FileDownloader; the default category is added
            // so intents that carry CATEGORY_DEFAULT still match the filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev883951.app1030207.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev883951.app1030207.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev883951.app1030207.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev883951.app1030207.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev883951.app1030207.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev883951.app1030207.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev883951.app1030207.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev883951.app1030207.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // "" means no save is in flight, so the first startSaver call is not blocked by a
                // stale name.
                savingFileName = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev883951.app1030207.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev883951.app1030207.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev883951.app1030207.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev883951.app1030207.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // "" means no load is in flight, so the first startLoader call goes through.
                loadingFileName = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev883951.app1030207.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev883951.app1030207.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev883951.app1030207.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM do nothing here beyond having the
        // service started.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev883951.app1030207.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev883951.app1030207.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to currentFileName; if that is empty too,
            // startSaver receives an empty or null name and returns without saving.
            String fileName = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED true the save runs only when a change is newer than the last
            // save; without it the save always starts.
            boolean checkChanged = intent.getBooleanExtra("com.mivorio.dev883951.app1030207.extra.ONLY_IF_CHANGED", false);
            if (!checkChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev883951.app1030207.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Uses the same fallback as SAVE_CACHE; startLoader ignores a name that is still
            // empty.
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev883951.app1030207.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev883951.app1030207.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI");
            // OVERWRITE true makes downloadFile skip its already-cached check and download again.
            boolean allowReplace = intent.getBooleanExtra("com.mivorio.dev883951.app1030207.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY_INTENT");
            downloadFile(url, allowReplace, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev883951.app1030207.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI");
            // DELETE takes the item key from the FROM_URI extra, the same key the downloads use.
            deleteCache(url);
        }

        // The system will not recreate this service on its own after killing it unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }


    /**
     * Each call counts one job, so each needs one matching decrement in a receiver before
     * activeJobCount can reach zero; the fixed id lets progress updates replace the same
     * notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeJobCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName only when a change is newer than the last save; startSaver drops
     * the call when no file name is set.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Registers the map under the name, records the name and start time of the save, then starts
     * AudioCacheSaver as a foreground service; a call for the name already being saved is dropped
     * until the saver receiver clears savingFileName.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (!fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            intent.putExtra("com.mivorio.dev883951.app1030207.extra.FILENAME", fileName);
            savingFileName = fileName;
            // The start time, not the finish time, becomes lastSaveTime when the save succeeds, so
            // changes made during the save stay unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Starts AudioCacheLoader for the name unless a load of that same name is in flight; an empty
     * or null name does nothing.
     */
    void startLoader(String loadFilename) {
        if (loadFilename == null || loadFilename.length() <= 0) {
            return;
        }
        if (!loadFilename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev883951.app1030207.extra.FILENAME", loadFilename);
            loadingFileName = loadFilename;
            startService(intent);
            // The pending load is now running, so it is cleared to keep the saver receiver from
            // starting it a second time.
            if (loadFilename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }


    /**
     * Static, so the maps outlive a single service instance within the process; created on first
     * registration, and a ConcurrentHashMap so puts and gets need no outside locking.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null map removes the entry instead of storing it, as a ConcurrentHashMap rejects null
     * values; empty or null names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry != null) {
            if (cacheMap != null) {
                cacheRegistry.put(fileName, cacheMap);
            } else {
                cacheRegistry.remove(fileName);
            }
        }
    }


    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getRegisteredCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        if (cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }
        return null;
    }


    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set; the loader receiver
     * then merges it into the map in use, deletes the old file and marks its name as not found.
     * The current file name, names already marked and an empty name are skipped.
     */
    public void mergeCacheFile(String loadFilename) {
        if (loadFilename.length() > 0) {
            // don't try to reload a file that's been marked as not found
            if (isFileNotFound(this, loadFilename)) {
                return;
            }
            if (!loadFilename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.FILENAME", loadFilename);
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Registers the map in use under its current name and starts its save; the map stays
     * registered under that name after setCacheFile moves on.
     */
    private void saveAndReload() {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * With a registered map for the name, it takes that map over, giving it this service's
     * listeners and, if alwaysReplace, merging the map in use into it. Without one it makes a new
     * map, merges the old one into it if alwaysReplace, registers it and starts a load. Either way
     * currentFileName becomes the name.
     */
    private void switchCache(String file, boolean alwaysReplace) {
        AudioCacheMap cacheMap = getRegisteredCache(file);
        if (cacheMap == null) {
            // no registered cache for this file yet, so create one and load it from disk
            AudioCacheMap previous = cache;
            // The new map starts empty until the loader reports LOADED; the loader receiver then
            // calls this method again with alwaysReplace true and finds whatever map is registered
            // under the name.
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            if (alwaysReplace && previous != null) {
                cache.merge(previous);
            }
            cache.statusListener = cacheStatusListener;
            registerCache(file, cache);
            startLoader(file);
        } else {
            //  use the registered cache map, merging the current one into it if requested
            cacheMap.deleteListener = cacheDeleteListener;
            cacheMap.statusListener = cacheStatusListener;
            if (alwaysReplace && cache != null) {
                // The identity check keeps the map from being merged into itself.
                if (cacheMap != cache) {
                    cacheMap.merge(cache);
                }
            }
            cache = cacheMap;
        }
        currentFileName = file;
    }


    /**
     * Cases: the same name does nothing; a current name set saves the map first, then switches
     * without merging; no current name switches and merges, so items added before any file was
     * chosen carry over; a null map switches without merging; an empty argument does nothing.
     */
    public void setCacheFile(String loadFilename) {
        if (loadFilename.length() > 0) {
            // if there's a cache, save it before switching
            if (cache != null) {
                // don't need to do anything if name is the same
                if (loadFilename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && (currentFileName.length() > 0)) {
                    // The save starts before the switch, while cache still holds the old map,
                    // which is registered under the old name.
                    saveAndReload();
                } else {
                    // There'd be nothing to save, so replace existing cache
                    switchCache(loadFilename, true);
                    return;
                }
            }
            switchCache(loadFilename, false);
        }
    }

    /**
     * Strict comparison, so a change in the same millisecond a save started counts as saved; for
     * example a change at 5000 ms and a save that started at 4000 ms leave 5000 > 4000, so changes
     * are still unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }



    //------------   start pass-through API methods --------------------------//


    private void markQueued(String url) {
        // An ArraySet made on first use; adding a URL already in the set leaves it unchanged, so a
        // URL is held at most once.
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<String>();
        }
        queuedUrls.add(url);
    }

    /**
     * False for a null URL or while no URL is queued.
     */
    boolean isQueued(String url) {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * A plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean download(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Created on first use with the "audio_cache" channel id as an ongoing, silent service
     * notification; later calls reuse the same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already queued, already cached with its file on disk, or a new
     * job was started; returns false when there is no map, the URL is empty, or no network is
     * available. The queued check comes first so a repeat request neither starts a second job nor
     * counts one twice.
     */
    public boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(url)) {
            return true;
        }
        if (cache != null && url != null && url.length() > 0) {
            if (!overwrite) {
                // Being marked cached is not enough; the file must also exist, or the request
                // falls through to a fresh download.
                if (cache.isCached(url)) {
                    String filename = cache.getCachePath(url);
                    File f = new File(filename);
                    if (f.exists()) {
                        cache.setStatus(url, CacheItem.Status.READY);
                        broadcastAlreadyCached(url, filename);
                        return true;
                    }
                }
            }
            // Without a network the method returns false and leaves the item's status untouched.
            if (NetworkChecker.isAvailable()) {
                cache.setStatus(url, CacheItem.Status.QUEUED);

                // mkdirs returns false when the directory already exists, so its result is not
                // used as a failure signal.
                new File(cache.getDirectory()).mkdirs();

                // The generated name is stored on the item before getCachePath is read for the
                // TO_PATH extra below.
                String filename = cache.generateFileName(url);
                cache.setFileName(url, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.TO_PATH", cache.getCachePath(url));
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY", autoplay);
                // Tags the job with the current cache name; FileDownloaderReceiver compares it to
                // currentFileName to tell results for the map in use from results for another map.
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.AUDIO_CACHE_FILENAME", currentFileName);  // cachemap key
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev883951.app1030207.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The foreground notification is shown and counted only for a job that starts.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The job is counted and the service made foreground before the downloader is
                // started, and the URL is queued after, so its later result is matched to this
                // job.
                showForegroundNotification(notification);
                startService(intent);
                markQueued(url);
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Sends CANCEL to FileDownloader only while the item is QUEUED or DOWNLOADING; the queue and
     * job count change later, when the CANCELLED result comes back.
     */
    public void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {

            CacheItem.Status status = cache.getStatus(url);
            boolean isQueued = ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING));
            if (isQueued) {
                Intent intent = new Intent("com.mivorio.dev883951.app1030207.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev883951.app1030207.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URL is empty, no network is reported, or the item is
     * not cached; otherwise true, including when the file is already gone or the path is empty.
     */
    public boolean deleteCache(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cache.isCached(url)) {
                    final String filename = cache.getCachePath(url);
                    if (filename != null && filename.length() > 0) {
                        File f = new File(filename);
                        if (f.exists()) {
                            // The map is held here, as onDestroy clears cache before the delete
                            // may end.
                            final AudioCacheMap deleteFrom = cache;
                            // The result comes back through the listener: on success the item is
                            // unmarked as cached, reset to READY and DELETED is broadcast; on
                            // failure an ERROR with the path is broadcast and the item is left as
                            // it was.
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        deleteFrom.setCached(url, false);
                                        deleteFrom.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, filename);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            }
                            ).execute(filename);
                        } else {
                            // file doesn't exist, so mark as not cached
                            cache.setCached(url, false);
                            cache.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }


    /**
     * The pass-through getters return "", false or CacheItem.empty() while no map is held, as
     * after onDestroy.
     */
    public String getCacheDirectory() {
        return (null != cache) ? cache.getDirectory() : "";
    }

    public CacheItem getCacheItem(String url) {
        return (null != cache) ? cache.getItem(url) : CacheItem.empty();
    }


    public boolean isTracked(String url) {
        return (null != cache) ? cache.isTracked(url) : false;
    }

    public boolean isCached(String url) {
        return (null != cache) ? cache.isCached(url) : false;
    }

    /**
     * The pinned flag is stored through setCached, the same flag a finished download sets true and
     * a deletion sets false.
     */
    public void setPinned(String url, boolean pinned) {
        if (null != cache) {
            cache.setCached(url, pinned);
        }
    }

    public void setItemSize(String url, int size) {
        if (null != cache) {
            cache.setSize(url, size);
        }
    }

    public void setItemStatus(String url, CacheItem.Status status) {
        if (null != cache) {
            cache.setStatus(url, status);
        }
    }

    public void setItemSizeAndStatus(String url, int size, CacheItem.Status status) {
        if (null != cache) {
            cache.setSizeAndStatus(url, size, status);
        }
    }

    public String getCachePath(String url) {
        return (null != cache) ? cache.getCachePath(url) : "";
    }

    public String getItemName(String url) {
        return (null != cache) ? cache.getItemName(url) : "";
    }


    //------------   end pass-through API methods --------------------------//


    @Override
    public void onDestroy() {
        // Receivers are removed first, so no job result can change state while the service shuts
        // down.
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving name here means the saveIfChanged call below is not blocked by a
            // save of the same name still in flight.
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cache is set to null, since the save needs the map; its result cannot be
        // received here any more, but startSaver has registered the map under the name.
        saveIfChanged();
        if (cache != null) {
            // Detaches the listeners because the map stays in the static registry and must no
            // longer call into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service, through which clients call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    //------------   start broadcasts --------------------------//

    void broadcastDownloaded(String url, String filename) {
        // Each broadcast below is sent locally with CATEGORY_DEFAULT; download results carry the
        // URL as FROM_URI and the path as TO_PATH.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", url);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String url, String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", url);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyCached(String url, String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", url);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(i);
    }


    void broadcastLoaded(String file) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String file) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastCancelled(String file) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastDeleted(String from, String to) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", from);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastError() {
        // An ERROR with an empty FILE extra and no message, for failures that name no item.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastErrorMessage(String from, String errorMessage) {
        // Listeners read the item key from FILE and the text from ERROR_MESSAGE.
        Intent i = new Intent();
        i.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.mivorio.dev883951.app1030207.extra.FILE", from);
        localBroadcastManager.sendBroadcast(i);
    }


    private void broadcastStatusChanged(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name.
        intent.putExtra("com.mivorio.dev883951.app1030207.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev883951.app1030207.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every outcome for the save in flight clears savingFileName and starts any pending load, but
     * only SAVED moves lastSaveTime forward, so after a cancel or error the changes stay unsaved
     * and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1030207.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
                // Only the result for the save still in flight is honoured. A late result for an
                // older name is ignored, so the last save time is not changed by it. The save
                // counts from its start, so a change made while it ran is saved again.
                if (file != null && file.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    AudioCacheService.this.broadcastSaved(file);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // there's another file waiting to be loaded, so start it now
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev883951.app1030207.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // there's another file waiting to be loaded, so start it now
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev883951.app1030207.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    //  important:  bubble error up
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // there's another file waiting to be loaded, so start it now
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles two kinds of load: normal loads, matched through loadingFileName, and merge loads
     * started by mergeCacheFile, which carry MERGE_AND_DELETE and do not use loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1030207.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Merge example: current file "a", loaded file "b"; the map registered for "b"
                    // takes in the items of the map in use, becomes the map in use and is
                    // registered under "a", then the file "b" is deleted, marked not found and
                    // dropped from the registry. Without a registered map for "b" nothing changes
                    // and nothing is broadcast.
                    boolean combineAndDelete = intent.getBooleanExtra("com.mivorio.dev883951.app1030207.extra.MERGE_AND_DELETE", false);
                    if (combineAndDelete) {
                        boolean success = false;
                        if (file != null && file.length() > 0) {
                            if (!file.equals(currentFileName)) {
                                AudioCacheMap loadedCache = getRegisteredCache(file);
                                if (loadedCache != null) {
                                    if (loadedCache != null) {
                                        loadedCache.deleteListener = cacheDeleteListener;
                                        loadedCache.statusListener = cacheStatusListener;
                                        if (loadedCache != cache) {
                                            if (cache != null) {
                                                loadedCache.merge(cache);
                                            }
                                        }
                                        cache = loadedCache;
                                        // Registering under the current name makes the merged map
                                        // replace the old one for that name in the registry.
                                        registerCache(currentFileName, cache);
                                    }
                                    //  because data's now merged, get rid of the older version
                                    File oldFile = getFileStreamPath(file);

                                    final String filePath = oldFile.getAbsolutePath();
                                    if (oldFile.exists()) {
                                        // The delete result is not used; markFileNotFound below
                                        // runs either way, so mergeCacheFile will not ask for this
                                        // name again.
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onResult(boolean result) {
                                            }
                                        }
                                        ).execute(filePath);
                                    }
                                    markFileNotFound(AudioCacheService.this, file);
                                    if (file != null && file.length() > 0) {
                                        if (cacheRegistry != null) {
                                            cacheRegistry.remove(file);
                                        }
                                    }
                                    success = true;
                                }
                            }
                        }
                        if (success) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // merged data under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                        }
                    } else {
                        // cached data was loaded for the current file, so use it as the service's cache
                        if (file.equals(currentFileName)) {
                            // Adopts the map registered under the name and merges the map in use
                            // into it; a LOADED for a name that is no longer current is ignored.
                            switchCache(file, true);
                            if (file.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                            // ready to accept another load job
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev883951.app1030207.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
                // Only a cancel for the load in flight is reported and frees the load slot.
                if (file != null && file.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    // ready to accept another load job
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev883951.app1030207.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // there was no file in the cache on disk.
                String file = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
                // Only merge loads mark the name as not found, so mergeCacheFile skips it later; a
                // normal load in flight instead broadcasts a general error and frees the slot.
                boolean combineAndDelete = intent.getBooleanExtra("com.mivorio.dev883951.app1030207.extra.MERGE_AND_DELETE", false);
                if (combineAndDelete) {
                    markFileNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        // ready to accept another load job
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev883951.app1030207.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FILENAME");
                boolean combineAndDelete = intent.getBooleanExtra("com.mivorio.dev883951.app1030207.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are not broadcast and the name is not marked, so a later
                // mergeCacheFile may ask for it again.
                if (!combineAndDelete) {
                    if (file != null && file.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        // ready to accept another load job
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater jobs, which FileDownloaderReceiver starts for downloads
     * tagged with a cache name that is not current; the URL arrives as KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1030207.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY", false);
                    // AUTOPLAY and AUTOPLAY_INTENT here are the extras FileDownloaderReceiver
                    // copied onto the updater intent from the download result.
                    if (autoplay) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // a cancelled autoplay intent is ignored
                            }
                        }
                    }
                    // Only a still-queued URL ends a job here; a URL that FileDownloaderReceiver
                    // already removed from the queue is broadcast again but not counted twice.
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        activeJobCount--;
                        // When the last job ends, unsaved changes are saved and the foreground
                        // notification is removed; the clamp keeps the count from going below zero
                        // if more ends than starts arrive.
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev883951.app1030207.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update ends the job only if the URL is still queued, and nothing
                    // is broadcast for it.
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeJobCount--;
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev883951.app1030207.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An updater error ends the job the same way as a cancel and is not broadcast
                    // either.
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeJobCount--;
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results; a result is acted on when it is tagged with the current
     * cache name or its URL is tracked by the map in use.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String itemsKey = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.AUDIO_CACHE_FILENAME");
            // Example: a job started while currentFileName was "a" is tagged "a"; after a switch
            // to "b" its results count only if the "b" map tracks the URL, and its DOWNLOADED
            // result is also passed to the updater for "a".
            boolean isCurrentMap = (itemsKey != null && itemsKey.equals(currentFileName));

            if ("com.mivorio.dev883951.app1030207.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // if not tracked or current, we're not interested
                    if (isCurrentMap || cache.isTracked(url)) {
                        String filename = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // Marking here also covers downloads started elsewhere, so their later
                        // results are treated, and counted, as this service's jobs.
                        if (!isQueued(url)) {
                            // Counts the job only on first sight, so a URL already queued by
                            // downloadFile is not counted twice.
                            showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        }
                        markQueued(url);
                        AudioCacheService.this.broadcastDownloading(url, filename);
                    }
                }
            }

            if ("com.mivorio.dev883951.app1030207.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // if this is current or tracked, honor it
                    if (isCurrentMap || cache.isTracked(url)) {
                        String filename = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.TO_PATH");
                        cache.setCached(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        // A finished download is marked cached before its status becomes
                        // DOWNLOADED.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // a cancelled autoplay intent is ignored
                                }
                            }
                        }
                        // Worked out before the URL is removed from the queue below, since
                        // isQueued would return false afterwards.
                        boolean ourDownload = isCurrentMap || isQueued(url);

                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, filename);
                        if (ourDownload) {
                            activeJobCount--;
                            if (activeJobCount <= 0) {
                                activeJobCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // if not current data, send through updater right away
                    if (!isCurrentMap) {
                        String filename = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.TO_PATH");
                        // The updater is started only when the cache name, URL and path are all
                        // non-empty; any other case is dropped without notice.
                        if (itemsKey == null || itemsKey.isEmpty()) {
                        } else if (url == null || url.isEmpty()) {
                        } else if (filename == null || filename.isEmpty()) {
                        } else {
                            Intent saveIntent = new Intent("com.mivorio.dev883951.app1030207.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying all the download's extras carries AUTOPLAY and
                                // AUTOPLAY_INTENT to the updater as well, before KEY, PATH and the
                                // cache name are set.
                                saveIntent.putExtras(intent.getExtras());
                            }
                            saveIntent.putExtra("com.mivorio.dev883951.app1030207.extra.AUDIO_CACHE_FILENAME", itemsKey);
                            saveIntent.putExtra("com.mivorio.dev883951.app1030207.extra.KEY", url);
                            saveIntent.putExtra("com.mivorio.dev883951.app1030207.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev883951.app1030207.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentMap || cache.isTracked(url)) {
                        long bytes = intent.getLongExtra("com.mivorio.dev883951.app1030207.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev883951.app1030207.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.TO_PATH");
                        String name = "";
                        if (filename != null) {
                            // Takes the last path part as the display name, trying '\\' only when
                            // no '/' is present; for example "/files/audio/abc.mp3" gives
                            // "abc.mp3", and a path with no separator is used whole.
                            int sep = filename.lastIndexOf('/');
                            if (sep < 0) {
                                sep = filename.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                name = filename.substring(sep + 1);
                            } else {
                                name = filename;
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) bytes, false).build();

                        // Using the same id as startForeground replaces the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev883951.app1030207.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentMap || cache.isTracked(url)) {
                        // A cancel ends the job under the same rule as DOWNLOADED: tagged with the
                        // current name or still queued.
                        cache.setStatus(url, CacheItem.Status.CANCELLED);
                        if (isCurrentMap || isQueued(url)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(url);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeJobCount--;
                            if (activeJobCount <= 0) {
                                activeJobCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev883951.app1030207.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentMap || cache.isTracked(url)) {
                        // Any download error sets the ERROR status; a job is ended only for a
                        // result tagged with the current name or a URL that is still queued.
                        cache.setStatus(url, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev883951.app1030207.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Unlike broadcastErrorMessage, no ERROR_MESSAGE extra is set here.
                            i.putExtra("com.mivorio.dev883951.app1030207.extra.FILE", errorMessage); // note the message takes the place of the file
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrentMap || isQueued(url)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(url);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeJobCount--;
                            if (activeJobCount <= 0) {
                                activeJobCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    // Remember cache files that could not be found, so they are not loaded again.
    private static void markFileNotFound(Context context, String filename) {
        // Stores true under "notfound_" plus the name in the private "AudioCacheService"
        // preferences, written in the background by apply; the flag persists across restarts and
        // this class never removes it.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEd = prefs.edit();
                if (prefEd != null) {
                    prefEd.putBoolean(NOTFOUND_ + filename, true);
                    prefEd.apply();
                }
            }
        }
    }

    /**
     * False for an empty or null name, or when no flag was stored for the name.
     */
    private static boolean isFileNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean(NOTFOUND_ + filename, false);
            }
        }
        return isNotFound;
    }

}
