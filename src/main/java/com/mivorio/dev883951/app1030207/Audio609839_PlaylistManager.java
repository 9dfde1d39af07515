/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping a static current playlist that successful loads and expansions replace and saves write
 * out. Each step sets a status that is also stored in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers, and outcomes reach the UI as
 * local broadcasts whose actions start with getActionPrefix(). A cancel intent is handled in
 * onStartCommand on the main thread, before it is queued, by setting the cancelled flag and
 * cancelling any loader or expander held in the fields; the worker checks these after each step.
 * Expanding works on the current playlist, so one must have been set first, normally by a load.
 */
package com.mivorio.dev883951.app1030207;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio609839_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Starts UNKNOWN; broadcastError and the not-loaded broadcast copy its name, so setStatus must
     * run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save; volatile so the main-thread cancel paths in
     * onStartCommand and onDestroy see the object the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by every expand request and kept afterwards, so later cancel checks still consult
     * it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and not cleared anywhere in this class, so it stays set for the
     * life of this service instance.
     */
    private volatile boolean cancelled;

    // Pointer to the "current" playlist.
    private static Playlist currentPlaylist;
    /**
     * Static so the playlist outlives the service instance, which may be destroyed and recreated
     * between requests. Written by successful loads and expansions.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * The name passed to the superclass is used for the worker thread that runs onHandleIntent.
     */
    public Audio609839_PlaylistManager()
    {
        super("Audio609839_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast helper uses this manager, so broadcasts can only be sent after onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // If this was being destroyed before the loader/expander completed,
        // then they must be stopped. Saves are not stopped.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            // The loader is stopped by writing its state field; after load() returns, loadPlaylist
            // and onHandleIntent read isCancelled() to report the load as cancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a request that is
     * still running on the worker rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel a running loader/expander.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }

            // Exit this service.
            stopSelf();
        }

        // Cancel intents are still queued here; onHandleIntent later reaches its empty cancel
        // branch for them.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            // Get the requested action.
            final String action = intent.getAction();

            // Load the playlist file, if it was saved recently enough.
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent passes 0, which
                // disables the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist newPlaylist = null;
                if((filename != null) && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any one of the three counts, because a cancel intent may have set the flag,
                    // the loader state or the expander, depending on timing.
                    final boolean loadCancelled = cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled());
                    if(loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result that was not cancelled leaves the status set by
                        // loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                        // loader reported failure without throwing.
                        if(newPlaylist != null) {
                            if(newPlaylist != null) {
                                // Broadcast the message to the UI.
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set this as the "current" playlist.
                                setCurrentPlaylist(newPlaylist);

                                // Send the filename because that's what the UI may want to switch.
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                // The id is sent alongside the filename so receivers can match the
                                // broadcast to a playlist.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast a bad status to the UI.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing was loaded, for example
                            // STALE versus NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename ends here without touching the loader, and the
                    // error broadcast then carries no filename extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            // Note: This expands the CURRENT playlist, NOT one read from an intent.
            // You must have loaded the current playlist first.
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = currentPlaylist;
                if(playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    Playlist newPlaylist = null;
                    // Each id defaults to 0 and is passed to getStringArray below, so callers must
                    // supply all four array ids.
                    final int filesResId =                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =                 intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =           intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =             intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =                 intent.getStringExtra(EXTRA_FILENAME);   // Save afterwards.
                    // A null filename still passes the empty-string test; with the flag set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before any work returns at once with
                    // CANCELLED_EXPANDING and the current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if(playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a cancel intent handled on
                            // the main thread can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                // Load the arrays.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the pieces not from files.
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.imageUrl = playlistToExpand.imageUrl;

                                // The four arrays are handed over as files, titles, descriptions,
                                // track types, the order expand takes them in.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if build() produced a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set before the broadcast; if saving follows, the status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is handed the newly built playlist that becomes
                        // current below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if(newPlaylist != null) {
                            // Broadcast the message to the UI.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set this as the "current" playlist.
                            setCurrentPlaylist(newPlaylist);

                            // Receivers get only the playlist id here, with no filename extra.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the new playlist.
                        if (saveAfterExpanding) {
                            // Saving happens after the broadcast and after the new playlist became
                            // current, so a save failure does not undo the expansion.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            // Save the current playlist.
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared current playlist; a null current playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, since cancellation/termination was handled already in onStartCommand().
            }
        }
    }


    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * recent enough; every other path returns null with the status explaining why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                final long readStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // If required, determine whether the data was read recently enough.
                    final long readElapsedTime = readStartTime - loader.timestamp;
                    boolean readRecently = (!(maxAgeMillisecs > 0) || !((readElapsedTime < 0) || (readElapsedTime > maxAgeMillisecs)));
                    if (readRecently) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(result);
    }


    /**
     * Wraps the playlist in a fresh loader stored in the loader field; because status is SAVING
     * meanwhile, onDestroy leaves that loader running. Success means save() returned without an
     * IOException; every other path ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;

        if(playlist != null) {
            if((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if(loader != null) {
                    try {
                        loader.save(this, filename);
                        success = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if(success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    // Set the current status.
    private void setStatus(final PlaylistStatus newStatus)
    {
        // Every status change is written to preferences at once, so other components reading it
        // see each step, not just final outcomes.
        status = newStatus;

        // Pass the status to the rest of the app.
        persistStatus(PREF_STATUS, status);
    }


    // Store the status in the shared preferences so that other components can read it.
    private void persistStatus(final String preference, final PlaylistStatus newStatus)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(NAME, MODE_PRIVATE);
        if(sharedPreferences != null) {
            final SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
            if(preferenceEditor != null) {
                // Save the new state.
                preferenceEditor.putString(preference, newStatus.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before setStatus returns and the next step starts.
                preferenceEditor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when nothing was stored yet. In this class only persistStatus writes this
     * key, always with an enum name(), which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(NAME, MODE_PRIVATE);
        if((sharedPreferences != null) && (sharedPreferences.contains(PREF_STATUS))) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return(result);
    }


    /**
     * Reports the last stored status, not whether the service is actually running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * True while a load or expand request is in progress, as far as the stored status shows.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * True while a save or expand request is in progress, as far as the stored status shows.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Builds an explicit load intent for this service; the caller still has to start it.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent result = new Intent(Audio609839_PlaylistManager.ACTION_LOAD, null, context, Audio609839_PlaylistManager.class);

        // Set the filename.
        result.putExtra(Audio609839_PlaylistManager.EXTRA_FILENAME, filename);

        // An age of zero disables the age check, so any saved playlist file is accepted.
        result.putExtra(Audio609839_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        // Send back.
        return(result);
    }


    /**
     * Sent only from savePlaylist after a save returned without an exception; carries the filename
     * so the UI can tell which file was written.
     */
    private void broadcastSaved(String filename)
    {
        // Broadcast the message to the UI.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Always carries the current status name, so callers set the status first; filename and
     * playlist id are added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the message to the UI.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Serves as both the shared preferences file name and the base of every broadcast and action
     * name.
     */
    static final String NAME = "com.mivorio.dev883951.app1030207.Audio609839.PlaylistManager";
    public static String getActionPrefix()
    {
        return((NAME) + ".");
    }


    /**
     * Static fields initialise in order, but NAME is a compile-time constant, so getActionPrefix()
     * already sees it here; ACTION_LOAD becomes NAME + ".action.LOAD".
     */
    private static final String ACTION_PREFIX = getActionPrefix() + "action.";
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";


    /**
     * Extras use their own prefix rather than NAME, so callers and receivers should use these
     * constants instead of building keys from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev883951.app1030207.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // For querying resources.
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Get the status of a save or load action.
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // Save the playlist after expanding.
    static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    private static final String PREF_PREFIX = "";
    /**
     * Key under which persistStatus writes and readStatus reads the status name in the NAME
     * preferences file.
     */
    static final String PREF_STATUS = PREF_PREFIX + "STATUS";
}
