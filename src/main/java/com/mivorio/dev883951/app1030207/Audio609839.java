package com.mivorio.dev883951.app1030207;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The third playlist screen. Its list shows the playlist Audio609839, which
 * Audio609839_PlaylistManager loads, expands and saves; a tap plays a track through
 * AudioService; a long press offers Track info, whose callbacks are the nested FinderListener,
 * DetailsShower, TitleOnlyShower and FailureToast.
 */
public class Audio609839 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener {
    /**
     * The saved playlist's file name, sent with every load, save and expand request.
     */
    private static final String FILENAME = "Audio609839_playlist.json";
    private static final String BROADCAST_PREFIX = Audio609839_PlaylistManager.getActionPrefix() + "broadcast.";
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * True only after bindService succeeded and until onStop unbinds, so the screen never binds
     * twice or unbinds without a binding.
     */
    private boolean serviceBound;
    private final ServiceConnection serviceConnection = new AudioServiceConnection();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog is up. It is saved with the trackInfo fields so a rotation
     * restores the dialog's content.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The stream url whose status page could not be read or was not one; not asked again. */
    volatile String lastBadHtml;
    /** The item whose track info is being looked up (saved across a rotation). */
    private AudioItem pendingItem;
    /**
     * The running lookup, kept so it can be cancelled when the screen is destroyed or the progress
     * dialog is cancelled.
     */
    private MetadataTask metaDataTask;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609839_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // This screen has no player controls to colour.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609839_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        // While the manager still works for an earlier instance, its broadcast brings the list.
        if (!Audio609839_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent intent = new Intent(Audio609839_PlaylistManager.ACTION_LOAD, null, this, Audio609839_PlaylistManager.class);
            intent.putExtra(Audio609839_PlaylistManager.EXTRA_FILENAME, FILENAME);
            // A playlist saved more than 24 hours ago is not loaded (PLAYLIST_NOT_LOADED), but
            // expanded again.
            intent.putExtra(Audio609839_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
        // While this screen is in front, the volume keys change the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStart() {
        super.onStart();
        // bindService returns false when it cannot bind; serviceBound then stays false, so onStop
        // does not unbind.
        if (!serviceBound) {
            Intent intent = new Intent("com.mivorio.dev883951.app1030207.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYER_TYPE", 0);
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receiver is registered only between onStart and onStop, so a broadcast sent while
        // the screen is stopped is not received.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
            filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
            filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved only while the manager is idle, so a save never races a load or an expansion.
        if (playlist != null && !Audio609839_PlaylistManager.isSavingOrExpanding(this)) {
            Intent intent = new Intent(Audio609839_PlaylistManager.ACTION_SAVE, null, this, Audio609839_PlaylistManager.class);
            intent.putExtra(Audio609839_PlaylistManager.EXTRA_FILENAME, FILENAME);
            // The manager takes the playlist to save from its static current playlist, so that is
            // set before the request.
            Audio609839_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // A lookup still running would call back into this destroyed screen.
        if (metaDataTask != null) {
            metaDataTask.cancel(true);
            metaDataTask = null;
        }
        // Dropped so the destroyed screen no longer refers to the service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here must match the ones read in onCreate.
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /** The manager expands the arrays' tracks into the playlist and saves it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio609839/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // As with saving, the manager takes the playlist from its static current playlist, set
        // before the request.
        Audio609839_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(Audio609839_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio609839_PlaylistManager.class);
        intent.putExtra(Audio609839_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio609839_track_files);
        intent.putExtra(Audio609839_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio609839_track_titles);
        intent.putExtra(Audio609839_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio609839_track_descriptions);
        intent.putExtra(Audio609839_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio609839_track_types);
        intent.putExtra(Audio609839_PlaylistManager.EXTRA_FILENAME, FILENAME);
        // The expanded playlist is saved, so a start within a day loads it instead of expanding
        // again.
        intent.putExtra(Audio609839_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Needs playlist to be non-null; both callers check for this first.
     */
    private void refreshAdapter() {
        // The service's copy of this playlist is the one whose current track it plays.
        Playlist playing = audioService == null ? null : audioService.getPlaylist();
        // An empty playlist from the service is never adopted.
        if (playing != null && playing.size() != 0 && playlist.isSameAs(playing)) {
            playlist = playing;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The first call creates the adapter; later calls only give it the new playlist.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609839));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // A tap is ignored until both the playlist and the service exist, and for an index outside
        // the playlist.
        if (playlist == null || audioService == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        // The index is set before the playlist goes to the service, so the service's copy already
        // points at the chosen track.
        playlist.setCurrentIndex(itemIndex);
        audioService.setPlaylist(playlist);
        // A fresh request resets the service's count of failed tracks and any pending resume.
        audioService.retryCount = 0;
        audioService.setResumePending(false);
        // The play action and the service class both come from the bound service.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev883951.app1030207.extra.TRACK_INDEX", itemIndex);
        startService(intent);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            menu.setHeaderTitle(playlist.getItem(itemIndex).title);
            // Group 6 is track info, as on the sibling screens; the item id is the track index.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 6 is handled here; other menu items go to the superclass.
        if (item.getGroupId() != 6 || playlist == null) {
            return super.onContextItemSelected(item);
        }
        // The menu item id is the track index, as added in onCreateContextMenu.
        pendingItem = playlist.getItem(item.getItemId());
        if (pendingItem != null) {
            // Preparing the progress dialog starts the lookup.
            showDialog(3);
        }
        // The selection counts as handled even when no item was found.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info, dialog 3 the progress shown while it is looked up.
        if (id == 2) {
            // Kept so refreshTrackInfoViews and updateTrackInfoViews can fill it; they do nothing
            // until this dialog has been made.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cleared on OK and on cancel, so the flag is true only while the
                            // dialog is up.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (metaDataTask != null) {
                        metaDataTask.cancel(true);
                        metaDataTask = null;
                    }
                    pendingItem = null;
                    // removeDialog rather than dismiss, so the activity does not bring the dialog
                    // back after a rotation.
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs each time a dialog is shown, including when it is restored after a
        // rotation.
        if (id == 2) {
            refreshTrackInfoViews(this);
            updateTrackInfoViews(this);
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item == null) {
                // Nothing to look up (restored after its lookup ended): the dialog goes once shown.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            } else if (item.type.isLiveStream() && item.uri != null && !item.uri.equals(lastBadHtml)) {
                // The task is kept so cancelling the progress dialog or destroying the screen can
                // stop it.
                metaDataTask = new TrackInfoFinder(item.uri, new FinderListener(this, item)).find();
            } else {
                // A file has no station to ask, and a station whose page was bad is not asked again.
                loadTrackInfo(this, item, ShoutcastInfo.empty());
            }
        }
    }

    /**
     * Leads a track-info lookup on: one that failed (null) to the toast of FailureToast; a live
     * stream, which has no details to read, to the dialog of TitleOnlyShower; a file to reading its
     * own details (artist, album, year) for the dialog of DetailsShower.
     */
    static void loadTrackInfo(Audio609839 screen, AudioItem item, ShoutcastInfo info) {
        // Clearing these first marks the lookup as finished, so a progress dialog restored later
        // closes itself at once.
        screen.metaDataTask = null;
        screen.pendingItem = null;
        if (info == null) {
            // Posted to the screen's handler, which belongs to the thread that created the screen.
            screen.handler.post(new FailureToast(screen));
        } else if (item.type.isLiveStream()) {
            screen.handler.post(new TitleOnlyShower(screen, item));
        } else if (item.isAsset()) {
            // An asset's uri is relative to the playlist's folder, or its whole path without one.
            String folder = screen.playlist.folder;
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            // This task's result is reported through detailsListener, not through a Listener.
            AssetMetadataTask task = new AssetMetadataTask(null);
            task.detailsListener = new DetailsShower(screen, item);
            try {
                // openFd throws IOException for a missing asset or one stored compressed.
                task.execute(screen.getAssets().openFd(path));
                // Set only after a successful open, so a failed open leaves no task to cancel.
                screen.metaDataTask = task;
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing read: the dialog shows the item's title and description.
                screen.handler.post(new Runnable() {
                    public void run() {
                        task.detailsListener.onTrackDetails(null);
                    }
                });
            }
        } else {
            // A file that is not an asset is read from its uri.
            StreamMetadataTask task = new StreamMetadataTask(null);
            task.detailsListener = new DetailsShower(screen, item);
            task.execute(item.uri);
            screen.metaDataTask = task;
        }
    }

    /**
     * Every path that fills the dialog calls this first, so no field is left over from an earlier
     * track.
     */
    static void clearTrackInfo(Audio609839 screen) {
        screen.trackInfoTitle = null;
        screen.trackInfoArtist = null;
        screen.trackInfoAlbum = null;
        screen.trackInfoYear = null;
        screen.trackInfoShoutcast = null;
        screen.trackInfoDescription = null;
    }

    /** Writes the track-info fields into the dialog's views, once the dialog has been made. */
    static void refreshTrackInfoViews(Audio609839 screen) {
        View view = screen.trackInfoView;
        if (view == null) {
            return;
        }
        String title = screen.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(isEmpty(title) ? screen.getString(R.string.track_has_no_title) : title);
        ((TextView) view.findViewById(R.id.artist_text)).setText(screen.trackInfoArtist);
        ((TextView) view.findViewById(R.id.album_text)).setText(screen.trackInfoAlbum);
        ((TextView) view.findViewById(R.id.year_text)).setText(screen.trackInfoYear);
        ((TextView) view.findViewById(R.id.shoutcast_text)).setText(screen.trackInfoShoutcast);
        ((TextView) view.findViewById(R.id.description_text)).setText(screen.trackInfoDescription);
    }

    /**
     * While the track info shows, shows each section (heading, line and text) that has a value
     * and hides the others; otherwise hides them all.
     */
    static void updateTrackInfoViews(Audio609839 screen) {
        View view = screen.trackInfoView;
        if (view == null) {
            return;
        }
        boolean showing = screen.showingTrackInfo;
        showSection(view, showing && !isEmpty(screen.trackInfoArtist), R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        showSection(view, showing && !isEmpty(screen.trackInfoAlbum), R.id.album_heading, R.id.album_line, R.id.album_text);
        showSection(view, showing && !isEmpty(screen.trackInfoYear), R.id.year_heading, R.id.year_line, R.id.year_text);
        showSection(view, showing && !isEmpty(screen.trackInfoShoutcast), R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        showSection(view, showing && !isEmpty(screen.trackInfoDescription), R.id.description_heading, R.id.description_line, R.id.description_text);
    }

    /**
     * Sets every listed view visible when shown is true, and gone otherwise.
     */
    private static void showSection(View view, boolean shown, int... ids) {
        for (int id : ids) {
            view.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private final class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service's binder must be a ServiceBinder, or this cast throws.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The playlist may arrive before or after the service: refreshAdapter adopts its copy.
            if (playlist != null) {
                // Without a playlist there is nothing to show yet; the playlist broadcast
                // refreshes the list later.
                refreshAdapter();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound stays true here, because the binding remains until onStop unbinds.
            audioService = null;
        }
    }

    private final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist, or a stale one.
                expandPlaylist();
            } else if (Audio609839_PlaylistManager.getCurrentPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the new playlist.
                playlist = Audio609839_PlaylistManager.getCurrentPlaylist();
                refreshAdapter();
            }
        }
    }

    /**
     * Receives the result of looking up the track info for an audio item.
     */
    static final class FinderListener implements TrackInfoFinder.Listener {
        final Audio609839 audio;
        final AudioItem item;

        /*
         * Create a new listener for the given activity and item.
         */
        FinderListener(Audio609839 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Passes the track info found for the item on to the activity.
         */
        @Override
        public final void onTrackInfoFound(ShoutcastInfo trackInfo) {
            Audio609839.loadTrackInfo(audio, item, trackInfo);
        }

        /**
         * Remembers the url for which the lookup failed with error
         * code NOT_A_STATUS_PAGE or PAGE_UNREADABLE.
         */
        @Override
        public final void onError(String url, int errorCode) {
            // Any other error code is ignored
            if (errorCode != ShoutcastMetadataTask.NOT_A_STATUS_PAGE
                    && errorCode != ShoutcastMetadataTask.PAGE_UNREADABLE) {
                return;
            }
            // Only the most recent failing url is kept; each new one overwrites the last.
            audio.lastBadHtml = url;
        }
    }

    /**
     * Shows the track info dialog with the details received for an item.
     */
    static final class DetailsShower implements TrackDetailsListener {
        final Audio609839 audio;
        final AudioItem item;

        DetailsShower(Audio609839 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Fill in the track info from the received details
         * and show the dialog.
         */
        @Override
        public final void onTrackDetails(TrackDetails details) {
            // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
            audio.removeDialog(3);

            Audio609839.clearTrackInfo(audio);
            audio.trackInfoTitle = item.title;
            // A null result still opens the dialog, with the title and description and blank detail
            // fields.
            if (details != null) {
                audio.trackInfoArtist = details.artist;
                audio.trackInfoAlbum = details.album;
                audio.trackInfoYear = details.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // This path never fills in the shoutcast field.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            Audio609839.refreshTrackInfoViews(audio);
            audio.showingTrackInfo = true;
            // The flag is set before updating, so the views are updated in their track info state.
            Audio609839.updateTrackInfoViews(audio);
            // showDialog(2) runs onPrepareDialog, which fills and updates the views once more.
            audio.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog with only the item's title
     * and description.
     */
    static final class TitleOnlyShower implements Runnable {
        final Audio609839 audio;
        final AudioItem item;

        TitleOnlyShower(Audio609839 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio609839.clearTrackInfo(audio);
            // Here the update happens before the fields are set and before showingTrackInfo becomes true,
            // the reverse of the order used in DetailsShower.
            Audio609839.updateTrackInfoViews(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio609839.refreshTrackInfoViews(audio);
            audio.showingTrackInfo = true;

            // showDialog(2) runs onPrepareDialog, which updates the sections now that
            // showingTrackInfo is true.
            audio.showDialog(2);
        }
    }

    /**
     * Reports that the track info could not be obtained.
     */
    static final class FailureToast implements Runnable {
        final Audio609839 audio;

        FailureToast(Audio609839 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the toast appears; no track info dialog is opened.
            audio.removeDialog(3);
            Toast.makeText(audio,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
