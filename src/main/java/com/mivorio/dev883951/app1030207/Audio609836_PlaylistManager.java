package com.mivorio.dev883951.app1030207;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev883951.app1030207.Playlist.PlaylistExpander;
import com.mivorio.dev883951.app1030207.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs potentially long operations for loading the stored 
 * playlist, saving it, and expanding it with the track arrays 
 * from the resources.  Broadcasts progress and completion 
 * of tasks as called for by client activities.
 */
public class Audio609836_PlaylistManager extends IntentService {

    /**
     * The playlist file was successfully loaded from disk.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
	    "com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The playlist file was not loaded from disk.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
	    "com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The playlist was expanded with the track arrays from the resources.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
	    "com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The playlist was saved to disk.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
	    "com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast an error
     */
    private static final String BROADCAST_ERROR = 
	    "com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.ERROR";

    /**
     * Load the file from disk.
     */
    private static final String ACTION_LOAD =
	    "com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.action.LOAD";

    /**
     * Expand the currently loaded playlist with the track arrays 
     * from the resources.
     */
    private static final String ACTION_EXPAND =
	    "com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.action.EXPAND";

    /**
     * Save the playlist held in memory to disk
     */
    private static final String ACTION_SAVE =
	    "com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.action.SAVE";

    /**
     * Cancel any running task
     */
    private static final String ACTION_CANCEL =
	    "com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.action.CANCEL";
    
    /**
     * The name of the playlist file.
     */
    private static final String EXTRA_FILENAME =
	    "com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME";

    /**
     * When performing an ACTION_LOAD, the age in milliseconds beyond which 
     * the stored playlist is considered stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
	    "com.mivorio.dev883951.app1030207.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The status, as the name of a PlaylistStatus value.
     */
    private static final String EXTRA_STATUS =
	    "com.mivorio.dev883951.app1030207.PlaylistManager.extra.STATUS";

    /**
     * The ID of the loaded playlist
     */
    private static final String EXTRA_PLAYLIST_ID =
	    "com.mivorio.dev883951.app1030207.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set the resource ID for the filenames to expand.
     */
    private static final String EXTRA_FILES_RES_ID =
	    "com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Set the resource ID for the descriptions to expand.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
	    "com.mivorio.dev883951.app1030207.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Set the resource ID for the titles to expand.
     */
    private static final String EXTRA_TITLES_RES_ID =
	    "com.mivorio.dev883951.app1030207.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Set the resource ID for the track types to expand.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
	    "com.mivorio.dev883951.app1030207.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * After expanding the file, save it to disk.  false by default.
     * The value is a boolean.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
	    "com.mivorio.dev883951.app1030207.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // A PlaylistLoader to load the playlist stored on disk
    private volatile PlaylistLoader playlistStore;
    // The status of the store
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // A helper to expand the loaded playlist with the resource arrays
    private volatile PlaylistExpander playlistExpander;
    // A broadcaster to tell any listeners that something has happened
    private LocalBroadcastManager broadcaster;
    // The last used playlist
    private static Playlist currentPlaylist;
    // A flag indicating that the playlist manager has received a message 
    // indicating that it should stop what it is doing and shut down
    private volatile boolean cancelled; 
    
    /** 
     * Creates the service, naming its worker thread.
     */
    public Audio609836_PlaylistManager() {
	// IntentService runs every queued intent one at a time on this worker thread, so load, expand
	// and save never overlap with each other.
	super("Audio609836_PlaylistManager");
    }
    
    /**
     * Save the current playlist for later use.
     *
     * @param newPlaylist The current playlist.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
	// Static, so the playlist outlives this service instance and is shared with callers in the
	// same process.
	currentPlaylist = newPlaylist;
    }
    
    /**
     * Get the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
	super.onCreate();
	// Broadcasts stay inside this app's process; listeners must register with the same
	// LocalBroadcastManager.
	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// If we're not saving, cancel loading on stopping
	if (status != PlaylistStatus.SAVING) {
	    // If there is a loader, try to stop it
	    if (playlistStore != null) {
		// A save in progress is left to finish when the service stops, but a load is marked
		// cancelled.
		if (playlistStore.isLoading() || playlistStore.isSaving()) {
		    playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
		}
	    }
	}
	// If there is an expander, try to stop it
	if (playlistExpander != null) {
	    if (playlistExpander.isPending() || playlistExpander.isRunning()) {
		playlistExpander.cancel();
	    }
	}
	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// If the requested operation isn't meant to be cancelled, call the super's
	// onStartCommand and return.
	if (intent == null
		|| !ACTION_CANCEL.equals(intent.getAction())) {
				
	    // Ordinary requests are queued for onHandleIntent; only a cancel request is acted on here,
	    // on the main thread, so it can reach a task already running.
	    return super.onStartCommand(intent, flags, startId);
	}

	// If the requested operation is to cancel all operations, then
	// try to stop any running loaders or expanders
	cancelled = true;
	// If there is an active playlist loader, try to stop it
	if (playlistStore != null) {
	    // Setting the state flag is all cancellation does; the loader sees it between steps, so
	    // work it has started may still complete.
	    playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
	} 
	// If there is an active playlist expander, try to stop it
	if (playlistExpander != null) {
	    playlistExpander.cancel();
	}

	// Stop ourselves.
	stopSelf();
	// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent == null) {
	    return;
	}
	
	Playlist newPlaylist = null;
	final String action = intent.getAction();
	// Load the locally stored playlist file.
	if (ACTION_LOAD.equals(action)) {
	    setStatus(PlaylistStatus.LOADING);
	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    // The default of one day applies only when the extra is missing; createLoadIntent always
	    // sends 0, which disables the age check.
	    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	    // If there is no filename, set the appropriate status and return
	    if (filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_LOADING);
		// An empty filename is rejected the same way as a missing one.
		broadcastError(filename, null);
		return;
	    }
	    newPlaylist = loadPlaylist(filename, maxAgeMillis);
	    // If the operation was cancelled, report the cancellation 
	    // and do nothing more
	    if (cancelled
		    || (playlistStore != null 
		    && playlistStore.isCancelled())
		    || (playlistExpander != null 
		    && playlistExpander.isCancelled())) {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
		return;
	    }
	    if (newPlaylist != null) {
		// Only a successful load replaces the shared playlist; a stale, missing or failed file
		// leaves the previous one in place.
		currentPlaylist = newPlaylist;
		Intent playlistLoaded = new Intent();
		playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
		playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		playlistLoaded.putExtra(EXTRA_FILENAME, filename);
		playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcaster.sendBroadcast(playlistLoaded);
	    } else {
		Intent playlistNotLoaded = new Intent();
		playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells listeners why nothing was loaded, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
		playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistNotLoaded);
	    }
	    return;
	}
	// Expand the playlist, adding the tracks from the resource arrays
	if (ACTION_EXPAND.equals(action)) {
	    setStatus(PlaylistStatus.EXPANDING);
	    // Take the loaded playlist and expand it with the 
	    // arrays from the resources
	    Playlist playlist = currentPlaylist;
	    // Without a loaded playlist there is nothing to expand
	    if (playlist == null) {
		// An expand has to come after a successful load, or after setCurrentPlaylist, for there to
		// be a playlist.
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	    }
	    String playlistId = playlist.id;
	    // An ID of 0 is not a valid resource, so getStringArray would throw if any of these extras
	    // is missing.
	    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    // Save filename
	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    // Determine whether to save after expanding
	    boolean saveAfterExpanding = 
		    !"".equals(filename)
		    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    if (cancelled) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlist.id);
		newPlaylist = null;
		return;
	    } else if (playlist != null) {
		Resources resources = getResources();
		if (resources != null) {
		    // Get an expander
		    playlistExpander = 
			    new PlaylistExpander(playlist.id, playlist.title);
		    if (playlistExpander != null) {
			// Get arrays of filenames, titles, descriptions, and types
			String[] files = 
				resources.getStringArray(filesArrayResId);
			String[] titles = 
				resources.getStringArray(titlesArrayResId);
			String[] descriptions = 
				resources.getStringArray(descriptionsArrayResId);
			String[] types = 
				resources.getStringArray(typesArrayResId);
			// Set the locally known podcast/playlist properties
			playlistExpander.title = playlist.title;
			playlistExpander.author = playlist.author;
			playlistExpander.description = playlist.description;
			playlistExpander.imageUrl = playlist.imageUrl;
			// Merge the arrays with the loaded playlist
			newPlaylist = 
				playlistExpander.expand(files, 
						   titles, 
						   descriptions,
						   types).build();
		    }
		}
	    }
	    // If the expander was cancelled, report the cancellation 
	    // and do nothing more.
	    if (playlistExpander != null 
		    && playlistExpander.isCancelled()) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlistId);
		return;
	    }
	    if (newPlaylist != null) {
		setStatus(PlaylistStatus.EXPANDED);
		// The audio service is passed the newly built playlist.
		AudioService.onPlaylistExpanded(newPlaylist);
	    } else {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistId);
		return;
	    }
	    if (newPlaylist != null) {
		Intent playlistExpanded = new Intent();
		playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
		playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the shared one only after EXPANDED has been set and the
		// audio service has been told.
		currentPlaylist = newPlaylist;
		playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcaster.sendBroadcast(playlistExpanded);
	    }
	    if (saveAfterExpanding) {
		savePlaylist(newPlaylist, filename);
		return;
	    }
	    return;
	}

	// Take the playlist held in memory and save it to disk
	if (ACTION_SAVE.equals(action)) {
	    setStatus(PlaylistStatus.SAVING);
	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    savePlaylist(currentPlaylist, filename);
	    return;
	}

	// Cancel loading or expanding
	if (ACTION_CANCEL.equals(action)) {
	    // Do nothing
	    return;
	}
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	// Load the playlist from the disk
	playlistStore = new PlaylistLoader();
	Playlist playlist = null;
	if (playlistStore != null) {
	    try {
		long currentTime = System.currentTimeMillis();
		// Load the playlist file
		playlistStore.load(this, filename);
		// If the intent to cancel has been received, break out of 
		// here to minimise work done, otherwise continue
		if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
		    // Returns null here; the caller tells a cancel and a failure apart by checking the
		    // loader and the cancelled flag.
		    return playlist;
		}
		// Check whether the stored playlist is too old to use
		long age = currentTime - playlistStore.timestamp;
		// A maxAgeMillis of 0 or less accepts any age. A timestamp in the future gives a negative
		// age, which counts as stale. Example: with the one-day default of 86400000 ms, a file
		// saved 90000000 ms ago is stale.
		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
		    // Get the playlist and hand it to the audio service
		    playlist = playlistStore.getPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
		    // The audio service is told only when the file is fresh; a stale file is read for its
		    // timestamp but its playlist is never built.
		    AudioService.onPlaylistLoaded(playlist);
		} else {
		    setStatus(PlaylistStatus.STALE);
		}
	    } catch (FileNotFoundException e) {
		// This is not a fatal error.  Note that it happened and 
		// finish.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }

    private void savePlaylist(Playlist newPlaylist, String filename) {
	// If there is no playlist or filename, notify an error and exit
	if (newPlaylist == null 
		|| filename == null 
		|| "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
	}
	// Save the playlist to disk
	setStatus(PlaylistStatus.SAVING);
	// Replacing playlistStore means a cancel sent during the save reaches the saving loader, not
	// the earlier loading one.
	playlistStore = new PlaylistLoader(newPlaylist);
	if (playlistStore == null) {
	    return;
	}
	try {
	    playlistStore.save(this, filename);
	    setStatus(PlaylistStatus.SAVED);
	    broadcastSaved(filename);
	} catch (IOException e) {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    }

    private void setStatus(PlaylistStatus newStatus) {
	status = newStatus;
	// Every change of status is written to disk, so other components can read it with readStatus
	// even while this service is not running.
	persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
	SharedPreferences preferences = 
		getSharedPreferences(
			"com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager", 
			MODE_PRIVATE);
	if (preferences != null) {
	    SharedPreferences.Editor editor = preferences.edit();
	    if (editor != null) {
		editor.putString(key, value.name());
		// commit writes synchronously; this is acceptable because it runs on the worker thread,
		// apart from calls made from onStartCommand.
		editor.commit();
	    }
	}
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = 
		context.getSharedPreferences(
			"com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager", 
			MODE_PRIVATE);
	if (preferences != null 
		&& preferences.contains("STATUS")) {
	    // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
	    // constant.
	    status = 
		    PlaylistStatus.valueOf(
			    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	return status;
    }

    static boolean isExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.LOADING 
		|| status == PlaylistStatus.EXPANDING); 
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.SAVING 
		|| status == PlaylistStatus.EXPANDING); 
    }

    static Intent createLoadIntent(Context context, String filename) {
	Intent loadIntent = 
		new Intent(Audio609836_PlaylistManager.ACTION_LOAD, 
			   null, 
			   context, 
			   Audio609836_PlaylistManager.class);
	loadIntent.putExtra(EXTRA_FILENAME, filename);
	// 0 turns off the staleness check, so any stored playlist that loads is used.
	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return loadIntent;
    }

    private void broadcastSaved(String filename) {
	Intent playlistSaved = new Intent();
	playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
	playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
	playlistSaved.putExtra(EXTRA_FILENAME, filename);
	broadcaster.sendBroadcast(playlistSaved);
    }

    private void broadcastError(String filename, String playlistId) {
	Intent playlistError = new Intent();
	playlistError.setAction(BROADCAST_ERROR);
	playlistError.addCategory(Intent.CATEGORY_DEFAULT);
	// The status reported is the one set just before this call.
	playlistError.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    playlistError.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcaster.sendBroadcast(playlistError);
    }

    /**
     * Get the prefix for constants hanging off Audio609836_PlaylistManager
     *
     * @return The prefix including a period as a separator.
     */
    public static String getActionPrefix() {
	// The broadcast and action constants begin with this prefix, so receivers can build the action
	// names from it. The extra keys use a different prefix.
	return "com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.";
    }
}
