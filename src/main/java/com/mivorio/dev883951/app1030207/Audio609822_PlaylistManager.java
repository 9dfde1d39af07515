/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A LOAD intent reads
 * a saved playlist file and checks its age. An EXPAND intent builds a fuller playlist from the
 * current one plus four string-array resources, and can save the result. A SAVE intent writes the
 * current playlist to a file. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can poll it; results go out as local broadcasts, and a
 * loaded or expanded playlist is placed in the static current-playlist slot before its broadcast,
 * which carries only the id.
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

public class Audio609822_PlaylistManager extends IntentService
{
    /**
     * Used for both loading and saving, and replaced by a new instance on every loadPlaylist or
     * savePlaylist call; volatile because CANCEL and onDestroy reach it from the main thread while
     * the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent; the LOAD and EXPAND branches read it to report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Latest status, mirrored to SharedPreferences by setStatus; the broadcasts send its name, and
     * onDestroy checks it so that a loader is not flagged while SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Playlist shared between intents and callers: set by broadcastLoaded and broadcastExpanded,
     * and read by EXPAND, by SAVE and by receivers through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio609822_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio609822_PlaylistManager.currentPlaylist;
    }

    public Audio609822_PlaylistManager()
    {
        // The name given here is used for the IntentService worker thread.
        super("Audio609822_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, so none of them may run before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(Audio609822_PlaylistManager.this);
    }

    @Override
    public void onDestroy()
    {
        // Unless the status is SAVING, a loader that is still loading or saving is marked
        // cancelled as the service goes away; a pending or running expander is cancelled either
        // way.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving()))
        {
            this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null)
        {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
            {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind a LOAD or EXPAND the worker is busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((Audio609822_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
            {
                // flag any background loading or expanding as cancelled
                this.cancelled = true;
                if (this.playlistStore != null)
                {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever expander work is
                // still pending or running.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL included, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents are handled one by one on the single worker thread, so a LOAD, an EXPAND and a SAVE
     * never overlap one another.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((Audio609822_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent passes 0, which turns
                // the age check in loadPlaylist off.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails with ERROR_LOADING without touching the loader.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading returns and wins over a loaded
                    // playlist; an expander left over from an earlier EXPAND is checked as well.
                    if (this.cancelled ||
                        (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                        (Audio609822_PlaylistManager.this.playlistExpander != null && Audio609822_PlaylistManager.this.playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastLoaded(playlist, filename);
                    }
                    else
                    {
                        // A null playlist here carries its reason in status: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported a cancel or
                        // failure.
                        broadcastNotLoaded(filename);
                    }
                }
            }
            else if ((Audio609822_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist that an earlier LOAD or EXPAND stored, or
                // from one passed to setCurrentPlaylist.
                Playlist playlist = Audio609822_PlaylistManager.getCurrentPlaylist();
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename also passes this test, so save can be true with no filename;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        save = intent.getBooleanExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist;
                    // A CANCEL that arrived before this point skips both the expansion and any
                    // save.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else
                    {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // A CANCEL arriving during expansion wins over a built playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist, as receivers of the
                        // broadcast do through getCurrentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // The save runs only after the EXPANDED broadcast, so receivers already
                        // have the expanded playlist even if the save then ends in ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ((Audio609822_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
            {
                // savePlaylist sets SAVING again; a null current playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio609822_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if ((Audio609822_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
            {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and the file is fresh enough, and tells
     * AudioService first; every other outcome returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null)
        {
            try
            {
                // Read before the load, so the time spent reading the file is not counted in the
                // age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(Audio609822_PlaylistManager.this, filename);
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed())
                {
                    // loading cancelled or failed - don't show results
                }
                else
                {
                    long elapsedMilliSecs = now - this.playlistStore.timestamp;
                    // Example: maxAge 86,400,000 ms and a timestamp 25 hours old give elapsed
                    // 90,000,000, which is above the limit, so STALE and null; a future timestamp
                    // makes elapsed negative and is also stale; a maxAge of 0 skips the check.
                    if (maxAgeMilliSecs > 0 && (elapsedMilliSecs < 0 || elapsedMilliSecs > maxAgeMilliSecs))
                    {
                        // stale
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.playlistStore.getPlaylist(Audio609822_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file counts as NOT_FOUND rather than as an error; this catch must come
                // before its parent IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist that keeps the source's id, title, description, author, image URL and
     * category, with tracks taken from four string arrays read from resources; returns null if
     * getResources gives null.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (resources != null)
        {
            // Kept in the field so that CANCEL and onDestroy can cancel it while expand runs.
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.playlistExpander != null)
            {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(trackTypesResId);
                this.playlistExpander.description = playlist.description;
                this.playlistExpander.author = playlist.author;
                this.playlistExpander.imageUrl = playlist.imageUrl;
                this.playlistExpander.category = playlist.category;
                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, types).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader and writes it. Success gives SAVED and a SAVED broadcast;
     * null or empty input, or an IOException, gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means a later CANCEL flags this save's loader rather than an
            // earlier load's.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null)
            {
                return;
            }
            else
            {
                try
                {
                    this.playlistStore.save(Audio609822_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through persistStatus, so the static readers below can see it from
     * another component.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // already in place when the broadcast that follows goes out.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored value must be the name of an enum constant,
     * or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these helpers reads the persisted status, so it reports the last recorded step even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio609822_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio609822_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Explicit intent aimed at this service; its max age of 0 differs from the one-day default
     * that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio609822_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio609822_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no age limit
        return intent;
    }

    private void broadcastLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(Audio609822_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so that any receiver calling getCurrentPlaylist sees this
            // playlist; the intent itself carries only the filename and the id.
            Audio609822_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Audio609822_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from the status name, such as STALE or NOT_FOUND.
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Audio609822_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(Audio609822_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, as in broadcastLoaded, because only the id travels in the
            // intent.
            Audio609822_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audio609822_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always sent, but the filename and playlist id only when non-null, so
        // an EXPAND error has no filename and a LOAD error has no playlist id.
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast string is this prefix plus a suffix, for example the prefix
     * followed by "action.LOAD".
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.";
    }
}
