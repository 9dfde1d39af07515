/*
 * Drives an audio player screen that lists tracks described by resource arrays in a RecyclerView
 * and plays them through a bound AudioService, mirroring the service's state in a controls bar
 * with a seek bar, time labels, play/pause buttons and shuffle/repeat indicators. The playlist is
 * either built directly in onCreate or, when expandable, loaded or expanded by
 * Audio609822_PlaylistManager, which answers with local broadcasts; the activity then adopts that
 * list and reconciles it with whatever list the service is already playing. onStart binds the
 * service and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the playlist, audioService and pending-request fields are shared across
 * these callbacks. The row context menu leads to a track-info dialog filled by background metadata
 * tasks, to setting a ringtone, notification or alarm sound through a two-step permission flow, to
 * sharing, and to cache actions.
 */
package com.mivorio.dev883951.app1030207;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps, long presses and button presses all arrive in methods of
 * this class.
 */
public class Audio609822 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen is reachable under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Protected so subclasses can reach the list; the layout manager is also what saveListState
     * and restoreListIndex use to persist the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by the adapter. It is built in onCreate for non-expandable lists, replaced by
     * the manager's list on the LOADED and EXPANDED broadcasts, and replaced by the service's own
     * instance in onServiceConnected when isSameAs matches; it can be null until one of those
     * happens.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every use
     * checks it for null first, because the connection arrives asynchronously after bindService.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. While it is null, the download, download-and-play and
     * delete-cache menu actions send an intent to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Cleared in onCreate; when true, refreshAdapter or onServiceConnected starts track 0 and
     * clears it again.
     */
    private boolean pendingAutoPlay;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * -1 means not yet resolved; onCreate fills it from AppDefaults, and it names the app in the
     * fallback share text.
     */
    int appNameId = -1;
    /**
     * Both tints are overwritten by applyToolbarColors, which onCreate calls; primaryColor marks
     * active controls and secondaryColor inactive shuffle/repeat indicators.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * Background of the controls bar, taken from the toolbar swatch when one is supplied.
     */
    private int controlsColor;

    /**
     * Both time labels are looked up lazily by setTotalTime and setCurrentTime; currentTimeView is
     * also the view the blinker hides and shows.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Re-fetched on each updateControls and nulled in onStop; seekRunnable and the
     * POSITION_CHANGED branch skip their work while it is null.
     */
    private SeekBar seekBar;

    /**
     * Nulling this field makes the next updateControls take the title from the service, which
     * playTrack and onStop both rely on.
     */
    private TextView trackTitleView;

    /**
     * Together these keep onStart from binding twice while a connection is still pending; onStop
     * unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Captured in onCreateOptionsMenu so showRefresh and hideRefresh can swap a spinner into the
     * refresh action; null when the menu does not exist yet or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was requested before the menu existed; onCreateOptionsMenu shows it
     * once the refresh item is available. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Cached because setPlayButtons toggles their visibility so exactly one of them shows at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Runs the Runnable built in onCreate repeatedly while paused; blinkVisible is the phase that
     * Runnable flips each time.
     */
    private Blinker blinker;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the thread that built it; metadata
     * callbacks use it to reach dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * The track-info dialog's contents. They are saved in onSaveInstanceState and restored in
     * onCreate so dialog 2 can be refilled by onPrepareDialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Volatile because metadata work may touch it off the main thread. hasChangedHtml compares a
     * stream URL against it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched for dialog 3. It is saved as a parcelable so a fetch
     * interrupted by recreation can be restarted when the dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The fetch that is running, if any; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo and the error paths clear it.
     */
    MetadataTask metaDataTask;

    private boolean retainingInstance;

    private AudioCacheController cacheController;
    /**
     * Cancelled with interruption and dropped in onStop so it does not outlive the visible
     * activity.
     */
    private CacheUpdateTask checkCacheTask;
    /**
     * Mirrors the last text passed to setTrackTitle. It survives recreation and is compared
     * against the no_track string to decide whether the title should be refreshed or blanked.
     */
    private String statusText;

    /**
     * Decided by Playlist.isExpandable over the track types and files arrays; it selects the
     * manager-driven load/expand path over the direct build and is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers them,
     * and onStop unregisters them and nulls the fields.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The ringtone request carried across the rationale dialog, the system permission request and
     * the write-settings screen: the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * the row index, with -1 for none. Each outcome resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Captured from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Gate which context-menu entries and toolbar share action appear; onContextItemSelected
     * checks the matching flag again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    /**
     * Read from the "AutoPlayTrack" intent extra, with -1 for none; refreshAdapter or
     * onServiceConnected consumes it once and sets it back to -1.
     */
    private int autoPlayIndex = -1;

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
        return getString(R.string.Audio609822_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the screen in order: controls, listeners and list first, then restored state, then
     * the playlist. The playlist step needs recyclerView to exist because the direct path calls
     * refreshAdapter right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609822_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as the inflated id, the
        // inflated root keeps the id given in its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(android.view.View.NO_ID);
            View controlsView = controlsStub.inflate();
            // If inflation produces no view, the stub is hidden so it takes no space.
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Blinks the current time while playback is paused
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                // Each tick flips the label: a tick with blinkVisible true shows it and sets the
                // flag false, the next hides it, so the time alternates for as long as the blinker
                // runs.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Play and pause are kept in fields for setPlayButtons; the other buttons are looked up
        // once here and only need this activity as their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Each button is optional in the layout; a missing id simply leaves that control without a
        // listener.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Not null-checked: the layout must contain R.id.recycler. The list uses a vertical
        // LinearLayoutManager that the scroll-state helpers read.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set before onCreate is kept.
        if (appNameId == -1) {
            appNameId = AppDefaults.getDefaultId(this);
        }

        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was in
        // progress, which later shortens the playlist age limit.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means dialog 3 was open; when the framework restores that
            // dialog, onPrepareDialog starts the fetch again for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-showing the saved title here also sets statusText again through setTrackTitle.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These keys must match those written in onSaveInstanceState; missing keys read as
            // false.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // autoPlayIndex keeps -1 when the extra is absent, so nothing auto-plays.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the intent extra can request auto-play at creation; this flag always starts false.
        pendingAutoPlay = false;

        // When the manager is idle, this instance decides how to obtain the playlist; otherwise it
        // waits for the manager's broadcast and only restores flags.
        if (!Audio609822_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609822_track_types, R.array.Audio609822_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than a day is not reused.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // While track info is showing or being fetched, the age limit sent to the manager
                // drops from one day to 0.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);

            } else {
                // Non-expandable lists are built synchronously from the four resource arrays,
                // stored under the folder Audio609822/playlist_2, and carry the saved shuffle and
                // repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio609822/playlist_2";
                expander = expander.addTracks(this, R.array.Audio609822_track_files, R.array.Audio609822_track_titles, R.array.Audio609822_track_descriptions, R.array.Audio609822_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, so every instance builds its list
                // under the same id.
                expander.id = getClass().getName();
                playlist = expander.build();
                // Shows the built list at once; auto-play inside refreshAdapter waits until
                // audioService is non-null.
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed again; after recreation the saved
            // value stands, since this branch skips the load.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio609822_track_types, R.array.Audio609822_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested now; before the menu exists
            // showRefresh only sets startProgressWhenReady.
            if (Audio609822_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats the same
        // call.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        Ads.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so applyToolbarColors derives the tint from the toolbar
        // theme.
        applyToolbarColors(-1);
    }

    /**
     * Recolors every control. defaultColor -1 takes the primary tint from the toolbar theme's
     * foreground color, and any other value is used as is; if the theme attribute resolves to 0,
     * primaryColor keeps its previous value.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, themeId));
            }
        } else {
            primaryColor = defaultColor;
        }

        // The secondary tint starts equal to the primary one and is replaced by the theme's
        // secondary color when the theme exists, so without a toolbar theme the indicators share
        // the primary tint.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, themeId), primaryColor);
        }

        // Transport buttons, title and time labels use the primary tint; shuffle and repeat start
        // with the secondary tint, which updateShuffleIndicator and updateRepeatIndicator switch
        // to primary when their mode is active.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the controls are recolored either
     * way, using defaultColor or, if it is -1, the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultSwatch, int defaultColor) {
        if (defaultSwatch != -1) {
            controlsColor = defaultSwatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarColors(defaultColor);
    }

    /**
     * Returns "audio_event", built from the lowercased type name.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service and registers the receivers each time the screen becomes visible, then
     * draws the controls. Until the connection arrives audioService may be null, so updateControls
     * shows the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before onServiceConnected
        // does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The binding intent carries the START action and player type 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev883951.app1030207.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, pairing every registration
        // with exactly one unregister in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev883951.app1030207.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev883951.app1030207.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev883951.app1030207.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev883951.app1030207.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev883951.app1030207.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.mivorio.dev883951.app1030207.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.dev883951.app1030207.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Runs before the service connects, so the first draw usually shows the stopped state;
        // onServiceConnected calls updateControls again.
        updateControls();
    }

    /**
     * Only expandable lists are rechecked when the user returns: status EXPANDED reruns the
     * expansion, and status SAVED reloads the saved file with a one-day limit. Any other status
     * leaves the current list alone, and the ad is refreshed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            Ads.refresh();
            PlaylistStatus status = Audio609822_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first fully visible row, player state and current track before the screen may be
     * destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        Ads.loadContentAd(this, adLayout);
    }

    /**
     * Releases everything bound or registered in onStart. The playlist is saved first, while
     * playlist still holds the current list.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a save does not overlap an
        // operation in progress.
        if (playlistExpandable && !Audio609822_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts doInBackground; its loops check isCancelled per track and
        // stop early.
        if (checkCacheTask != null) {
            checkCacheTask.cancel(true);
            checkCacheTask = null;
        }

        // The check covers a binding still pending, so a connection requested in onStart is
        // released even if it never completed.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering and nulling here lets the next onStart register fresh receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view and seek bar makes updateControls look them up again and
        // refresh the title from the service, and stops seekRunnable from touching the seek bar.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears startProgressWhenReady.
        hideRefresh();
    }

    /**
     * Cancels a running metadata fetch and drops pendingItem and the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (metaDataTask != null) {
            metaDataTask.cancel(true);
            metaDataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the keys onCreate reads back. pendingItem is stored only when a fetch is in flight,
     * so its absence means no fetch is restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only when it is showing; onCreate
        // reads a missing key as 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a list with folder, modes and id but no tracks and sends the resource ids
     * in the intent, unlike the direct build in onCreate, which adds tracks itself. The manager
     * later broadcasts PLAYLIST_EXPANDED or ERROR, and the spinner stays until one arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609822_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio609822/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager reads this playlist from a static slot, so it must be set before
        // startService delivers the intent.
        Audio609822_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array ids and the file name let the manager build and, with
        // SAVE_AFTER_EXPANDING, store the expanded list as Audio609822_playlist.json.
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609822_track_files);
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609822_track_titles);
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609822_track_descriptions);
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609822_track_types);
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME", "Audio609822_playlist.json");
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefresh();
    }

    /**
     * Attaches the playlist to the list and then runs any pending auto-play. The adapter is
     * created once and later only given the new list, so row views and scroll state survive a
     * reload.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609822));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved scroll row every time, including after a reload from the manager.
        restoreListIndex();

        // Auto-play needs both the list and the service; without them the request stays pending
        // for onServiceConnected or a later call.
        if (playlist == null || audioService == null) {
            return;
        }
        // autoPlayIndex is cleared even when playback was refused. For example, with autoPlayIndex
        // 2 and the service paused on another list, nothing plays and the index becomes -1, so it
        // never fires later.
        if (autoPlayIndex >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Auto-play starts only when the service is idle, or when it is paused on this same
            // list. A track paused in another playlist is not interrupted.
            if (audioService.isStopped() || (audioService.isPaused() && samePlaylist)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else if (pendingAutoPlay) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after one of the two auto-play branches, so the flag is cleared whether or
        // not playback started.
        pendingAutoPlay = false;
    }

    /**
     * Plays the tapped row and logs a Play event.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        // A negative index, such as the adapter reporting no position, is ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio609822");

    }

    /**
     * Starts a track by index: the index is set on the activity's list, checked through the
     * adapter, and sent to the service. The index is updated even when the method then returns
     * early for a missing item or service.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(itemIndex);
        // An index the adapter has no item for stops here, before the service is touched.
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // The service gets this list, a zero retry count and no pending resume before the play
        // action.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setResumePending(false);
        // Sending the play action with startService, not only binding, keeps the service running
        // after this activity unbinds.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev883951.app1030207.extra.TRACK_INDEX", itemIndex);
        startService(intent);
        // Forces the next updateControls to take the new track's title from the service.
        trackTitleView = null;
        // If the binding was dropped, the same intent is used to bind again and onServiceConnected
        // redraws; otherwise the controls redraw now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Named preferences file holding the repeat and shuffle modes; it is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev883951.app1030207.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: service, activity list, indicator and saved
     * preference. A null or empty message, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String musicText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The control-bar button passes a message, so only taps on it announce the new mode.
        if (musicText != null && musicText.length() > 0) {
            showToast(musicText);
        }
    }

    /**
     * Sets shuffle or sequential order on the activity's list, the service's list, the indicator
     * and the saved preference. Choosing SHUFFLE reshuffles the activity's list each time.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String musicText) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is shuffled only when hasSameOrder reports a different order from the
        // activity's list that was just shuffled above.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean sameOrder = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (musicText != null && musicText.length() > 0) {
            showToast(musicText);
        }
    }

    /**
     * Resolves the repeat mode from the saved preference first. Because readRepeatPref falls back
     * to OFF when nothing is stored, the playlist and service fallbacks are reached only if
     * getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the activity's list, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = readPlaylistPref();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Reads the stored enum name with OFF as the default; Enum.valueOf throws
     * IllegalArgumentException for a stored string that is not a RepeatMode name.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Same as readRepeatPref, with SEQUENTIAL as the default and the same throw on an unknown
     * name.
     */
    private Playlist.PlaylistMode readPlaylistPref() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(name);
        }
        return playlistMode;
    }

    /**
     * Scrolls to the row stored by saveListState in the activity's own preferences, or to row 0
     * when none is stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its player state and current
     * index, in the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION (-1) comes back when no row is fully visible, as with an empty list, and is
        // stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, pins share as an always-visible action or removes it, and keeps
     * the refresh item only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so showRefresh can act later; a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the current shuffle and repeat entries in their submenus every time the menu opens,
     * so the checks follow changes made with the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int currentMode = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentShuffleItem = shuffleSubMenu.findItem(currentMode);
                if (currentShuffleItem != null) {
                    currentShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so a mode other than ONE_TRACK or ALL_TRACKS checks the
                // "off" entry.
                int currentMode = R.id.repeat_mode_off;
                if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    currentMode = R.id.repeat_mode_single;
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    currentMode = R.id.repeat_mode_all;
                }
                MenuItem currentRepeatItem = repeatSubMenu.findItem(currentMode);
                if (currentRepeatItem != null) {
                    currentRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; bHandled decides whether the base class also receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;
        switch (item.getItemId()) {
            // Always answers with a toast; no track is scrolled to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;
            // The scroll position is saved first because the reload calls restoreListIndex when
            // the new list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio609822");
                bHandled = true;
                break;
            case R.id.repeat_mode_all:
                // With no list, the repeat entries leave bHandled false and pass the item to the
                // base class.
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                bHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                bHandled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                bHandled = true;
                break;
            // Builds plain text to share. With a track in the service it uses the now-playing
            // text, unless it is the no_track string, followed by the item's URI for URL items;
            // for example "Song A" with a URL item becomes the listening_to text followed by a
            // space and the URI.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem lastItem = playlist.getCurrentItem();
                    listeningTo = describeItem(lastItem);
                }
                // The app name is the last resort when neither branch produced text.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                bHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // Sends the service's stop action; nothing happens before the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                bHandled = true;
                break;
        }
        return bHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a list exists, and the service's list isSameAs the
     * activity's; most control and broadcast handling is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a valid row. The group id selects the action and the item id
     * carries the row index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony; notification and alarm
            // entries depend only on their flags.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the row index; an item id of -1 and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need permission to write system settings;
                // requestWriteSettings leads there, and requestRingtone then handles storage
                // permission.
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestRingtone(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestRingtone(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestRingtone(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                // Shares a description of the row; with no title it falls back to the URI, and
                // describeItem wraps the text in the listening_to sentence.
                case 4:
                    if (showShareItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String itemName = describeItem(audioItem);
                                if (itemName.length() == 0) {
                                    itemName = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // pendingItem must be set before showDialog(3), because onPrepareDialog for dialog
                // 3 starts the fetch for that item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and then play: the cache service receives a PendingIntent that later
                // sends a PLAY action with this row, the playlist id and a PendingIntent that
                // reloads the saved playlist file. Live streams and non-downloadable items are
                // skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), because PendingIntents that differ only in
                            // extras would otherwise be matched to one another by the system.
                            int pendingRequestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent audioServiceIntent = new Intent("com.mivorio.dev883951.app1030207.audio.action.PLAY", null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev883951.app1030207.extra.TRACK_INDEX", itemIndex);
                            audioServiceIntent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                audioServiceIntent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            audioServiceIntent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYLIST_MANAGER_PREFIX", Audio609822_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioServiceIntent.putExtra("com.mivorio.dev883951.app1030207.extra.TITLE", trackTitle);
                            }

                            // The nested PendingIntent lets the service reload
                            // Audio609822_playlist.json through the manager if the activity is
                            // gone when the download ends.
                            Intent playlistLoadIntent = Audio609822_PlaylistManager.createLoadIntent(this, "Audio609822_playlist.json");
                            audioServiceIntent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingRequestCode, audioServiceIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY set carries the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent audioCacheIntent = new Intent("com.mivorio.dev883951.app1030207.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    audioCacheIntent.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", audioItem.uri);
                                    audioCacheIntent.putExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY", true);
                                    audioCacheIntent.putExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(audioCacheIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio609822");

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playing, with the same live-stream and downloadable checks as
                // group 11 and the same fallback to an intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.mivorio.dev883951.app1030207.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", audioItem.uri);
                                audioCacheIntent.putExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the row and log a Play event.
                case 14:
                    playTrack(itemIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio609822");

                    break;
                case 15:
                    playTrack(itemIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio609822");

                    break;
                // Pause and stop act only on the row the service is currently playing in this same
                // list; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart: for the current track it seeks to 0 and resets the cached size; for
                // other rows only the cached size is reset, which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                            handled = true;
                        }
                        // The list is redrawn only when something changed.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.mivorio.dev883951.app1030207.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", audioItem.uri);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Second step of setting a sound: makes sure storage can be written, then starts setRingtone.
     * type is the context-menu group 1 to 3, which is also used as the permission request code.
     */
    private void requestRingtone(int type, int itemIndex) {
        pendingType = type;
        pendingIndex = itemIndex;
        // Without the grant, the request is recorded in pendingType and pendingIndex so
        // onRequestPermissionsResult can finish it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request goes out only after the user
            // presses OK; any other button or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is read at click time, so it still holds the
                                        // group recorded above.
                                        ActivityCompat.requestPermissions(Audio609822.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // With the grant already present, the group maps to a RingtoneManager type: 1
            // ringtone, 2 notification, 3 alarm.
            switch (type) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished, so the pending state is reset.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back press and touches outside.
     */
    private void showRationale(String message, DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage permission request. The request code is the context-menu group and
     * pendingIndex is the row saved before asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * First step for groups 1 to 3 when system settings cannot be written: records the request
     * and, after OK, opens the system screen that grants that right to this package.
     * onActivityResult picks up request code 50.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingType = type;
        pendingIndex = itemIndex;

        showRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI scopes the settings screen to this app's own
                                // entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev883951.app1030207"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so it always counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Fills the info fields from the item and optional stream info and swaps the progress dialog
     * for the info dialog. Task callbacks may run off the main thread, so the dialog work is
     * posted to the handler, while the task and pending references are cleared at once.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metaDataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null info and the shared empty instance, compared by reference, both leave
                    // only the item's own title.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A known song title is added after a blank line; for example "Radio One"
                        // and "Tune" become "Radio One", two line separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero server status counts as online. The block lists listener
                        // counts and bitrate, one per line, from the string resources.
                        String status = info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        int currentListeners = info.currentListeners;
                        int uniqueListeners = info.uniqueListeners;
                        int peakListeners = info.peakListeners;
                        int maxListeners = info.maxListeners;
                        int bitrate = info.bitrate;

                        trackInfoShoutcast = new StringBuilder()
                                .append(status).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, peakListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, maxListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, bitrate))
                                .toString();
                    }
                    // These fields are always empty here, so onPrepareDialog hides the artist,
                    // album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    showDialog(2);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL counts as unchanged.
     */
    private boolean hasChangedHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 shows progress while the info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears the flag, so it is not
                                // shown again after recreation.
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
                break;

            // Dialog 3 only spins; the work starts in onPrepareDialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog only when a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metaDataTask != null) {
                            metaDataTask.cancel(true);
                            metaDataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2 it fills the sections from the trackInfo fields; for
     * dialog 3 it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleView.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider and text together when its
                    // value is null or empty, and shows all three with the value otherwise.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is reapplied only when a description is
                            // present, and is posted to the scroll view rather than applied at
                            // once.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // pendingItem selects the fetch; each path ends in showTrackInfo, which removes dialog
            // 3 and clears pendingItem.
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried for stream info when their URL differs from
                // lastBadHtml; a URL equal to lastBadHtml skips the query and shows empty stream
                // info.
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        final AudioItem finalItem = item;
                        pendingItem = item;

                        ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
                            public void onResults(ShoutcastInfo info) {
                                showTrackInfo(finalItem, info);
                            }

                            public void onError(String error) {
                                metaDataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AudioItem item = finalItem;
                                            if (item != null) {
                                                showTrackInfo(item, null);
                                            } else {
                                                removeDialog(3);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
                        metaDataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem finalItem = item;
                    pendingItem = item;

                    // A fetch error still shows the dialog with the item's own fields, posted to
                    // the handler; removeDialog(3) is only the branch for a null item.
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onResults(ShoutcastInfo info) {
                            showTrackInfo(finalItem, info);
                        }

                        @Override
                        public void onError(String error) {
                            metaDataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AudioItem item = finalItem;
                                        if (item != null) {
                                            showTrackInfo(item, null);
                                        } else {
                                            removeDialog(3);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened from the app's assets and read by AssetMetadataTask;
                    // other items are read from their URI by StreamMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metaDataTask = assetTask;
                        try {
                            AssetFileDescriptor afd = null;
                            String filename = item.uri;
                            // The playlist is still loading when the dialog is restored after a
                            // rotation; an item of the expanded list holds its whole asset path.
                            String folder = (playlist != null) ? playlist.folder : null;
                            String filepath = filename;
                            // The playlist folder prefixes the asset name; for example folder
                            // Audio609822/playlist_2 and item a.mp3 open
                            // Audio609822/playlist_2/a.mp3, while a null or empty folder opens the
                            // name alone.
                            if (folder != null && !"".equals(folder)) {
                                filepath = folder + "/" + filename;
                            }
                            afd = getAssets().openFd(filepath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened falls back to the basic info dialog,
                            // just as a task error does.
                            e.printStackTrace();
                            metaDataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AudioItem item = finalItem;
                                        if (item != null) {
                                            showTrackInfo(item, null);
                                        } else {
                                            removeDialog(3);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        metaDataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, the progress dialog is removed in a posted step after this prepare
                // call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen: if writing is now allowed and a
     * request is pending, it continues with the storage step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestRingtone(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as having telephony when the manager is missing or reports any phone type
     * other than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Last step of setting a sound: checks storage, the list, the row and the item, then starts
     * SetRingtoneService with the item, its folder and the RingtoneManager type. Every failure
     * ends with a toast naming the sound type.
     */
    private void setRingtone(int itemIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // Live streams are refused because the stream has no single file to use as a
                    // sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Even with storage granted, a device without telephony cannot use
                        // TYPE_RINGTONE. Notification and alarm sounds still go through.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            // The folder is passed with the item so the service can locate assets
                            // stored under the list's folder.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev883951.app1030207.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev883951.app1030207.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev883951.app1030207.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);

                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in the failure toasts.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are valid. Passing a context-menu group
                // number such as 3 here throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share sentence for an item. With a title, artist, album and year follow in
     * brackets; for example title "Song", artist "Ann", album "Live" give "Song (Ann, Live)". URL
     * items then get a space and the URI.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket lists only non-empty parts, in the order artist, album, year,
                // separated by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                // Without a title the URI stands alone; with neither, the sentence is built around
                // an empty string.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to sentence, so it is never empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop need the bound service; previous and
     * next fall back to moving the list cursor when the service is not playing this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Play resumes at the list's current index, or at 0 without a list, with
                    // player type 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev883951.app1030207.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio609822");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Only when the service is playing this list does it move to the previous track;
                // otherwise only the local cursor moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Puts a small progress spinner into the refresh action, or records the request for
     * onCreateOptionsMenu when the item is not available.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. They are active only when the service plays this
     * list; otherwise everything resets to the no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar's maximum is the track duration, so progress values are positions in
            // the same unit.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when the title view was dropped or
                    // no real title is shown, so text set by broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means unknown and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, seekRunnable refreshes the position every second and reposts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; user drags seek only while the service still
                // plays this list, and the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // setPlayButtons shows pause only when playing this list.
                setPlayButtons(audioService.isPlaying());
            } else {
                // Resetting also stops the blink and redraws the rows so no row stays marked as
                // current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio609822_playlist.json if it is newer than maxAgeMillis; the
     * answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.action.LOAD", null, this, Audio609822_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME", "Audio609822_playlist.json");
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent, so the manager saves the list current at this moment.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.action.SAVE", null, Audio609822.this, Audio609822_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME", "Audio609822_playlist.json");
        Audio609822_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The passed state counts only when this list is the one playing; exactly one of play and
     * pause is visible afterwards.
     */
    private void setPlayButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current icon and switches it to the primary tint.
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the secondary tint; ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created on first use and then reused, so quick taps replace the text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use; a layout without it ignores the text.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stopping the blinker alone could leave the label hidden mid-blink, so it is made visible
     * again.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Self-rescheduling position updater: it reposts itself every 1000 ms while the service plays,
     * and stops when the service is gone, the seek bar was dropped in onStop, or playback ends.
     */
    private Runnable seekRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // Position -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the audio service, redraws the controls, then reconciles playlists and runs any
     * pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateControls();

            // A paused service playing this list starts the time blinking at once.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // When the service already has a non-empty list that isSameAs this one, the activity
            // adopts the service's instance so both share one current index; when the service has
            // no list, it receives this one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }

                // Unlike refreshAdapter, auto-play here starts without checking whether the
                // service is stopped or paused.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are drawn from the saved modes now that the service is available.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and points it at its cache files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // audio_cache.dat is selected first, then Audio609822_cache.dat is merged.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio609822_cache.dat");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * Background pass that reconciles each track's cache entry with files on disk and with the
     * service's playback state. The activity field must be set before execute, and the result is
     * true when any entry changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
        Audio609822 activity;

        /**
         * Only an uncancelled run with changes redraws the list.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist by index and checks isCancelled before each track; the second loop
         * runs when no service is bound and only reconciles pinned and downloaded entries.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            int index = 0;
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The network state is read once per run and used for every track.
                boolean isConnected = NetworkChecker.isConnected();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Without this list in the service, the current track is AudioItem.empty(), so
                    // no row counts as current.
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    while (index < numTracks) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // The file check runs only while connected; otherwise isCached
                                // stays false, and a pinned entry without a confirmed file is
                                // unpinned.
                                if (cacheItem.pinned) {
                                    boolean isCached = false;
                                    if (isConnected && activity.audioCacheService != null) {
                                        String filename = cacheItem.filename;
                                        if (filename != null && filename.length() > 0) {
                                            String path = activity.audioCacheService.getCachePath(filename);
                                            File file = new File(path);
                                            isCached = file.exists();
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setPinned(audioUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded, unpinned entry is pinned when its file exists
                                    // and reset to NONE when it does not; either way counts as a
                                    // change.
                                    CacheItem.Status cacheStatus = cacheItem.status;
                                    if (cacheStatus == CacheItem.Status.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (isConnected && activity.audioCacheService != null) {
                                            String filename = cacheItem.filename;
                                            if (filename != null && filename.length() > 0) {
                                                String path = activity.audioCacheService.getCachePath(filename);
                                                File file = new File(path);
                                                isCached = file.exists();
                                            }
                                        }
                                        if (isCached) {
                                            activity.audioCacheService.setPinned(audioUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // QUEUED items start downloading only when downloads are
                                // allowed. All other statuses go through the playing and
                                // streaming cleanup instead.
                                if (!downloadAllowed || cacheStatus != CacheItem.Status.QUEUED) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // current track of this list becomes STOPPED.
                                    if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
                                        if (!isPlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (item.isDownloadable()) {
                                    // A QUEUED, downloadable, non-live item starts downloading
                                    // when downloads are allowed.
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    // Without the service, only the pinned and downloaded reconciliation runs,
                    // with the same rules as above.
                    int numTracks = activity.playlist.size();
                    while (index < numTracks) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.isTracked(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.pinned) {
                                    boolean isCached = false;
                                    if (isConnected && activity.audioCacheService != null) {
                                        String filename = cacheItem.filename;
                                        if (filename != null && filename.length() > 0) {
                                            String path = activity.audioCacheService.getCachePath(filename);
                                            File file = new File(path);
                                            isCached = file.exists();
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setPinned(audioUri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.Status cacheStatus = cacheItem.status;
                                    if (cacheStatus == CacheItem.Status.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (isConnected && activity.audioCacheService != null) {
                                            String filename = cacheItem.filename;
                                            if (filename != null && filename.length() > 0) {
                                                String path = activity.audioCacheService.getCachePath(filename);
                                                File file = new File(path);
                                                isCached = file.exists();
                                            }
                                        }
                                        if (isCached) {
                                            activity.audioCacheService.setPinned(audioUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                        index++;
                    }
                }
            }

            return changed;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1030207.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev883951.app1030207.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the controls from the service's local broadcasts; every action is ignored unless the
     * service plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev883951.app1030207.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be an exact AudioService.State name, because valueOf throws
                // for anything else.
                String sState = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.STATE");
                intent.getIntExtra("com.mivorio.dev883951.app1030207.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(sState);
                switch (state) {
                    // Stopped resets position and buttons, stops blinking, and blanks the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the new title before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs the full redraw, which also starts seekRunnable.
                    case Playing:
                        updateControls();
                        setPlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayButtons(false);
                        // The time blinks while paused. Every other state calls stopBlink, which
                        // stops the blinking.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the rows so the current-row marking follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev883951.app1030207.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive only for the cached seek bar; after onStop the update is
                // dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev883951.app1030207.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev883951.app1030207.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A text arriving while stopped is blanked when a
                // real title was already shown, so a finished track does not reappear.
                String sNowPlaying = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.NOW_PLAYING_TEXT");
                if (sNowPlaying != null && sNowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            sNowPlaying = "";
                        }
                    }
                } else {
                    sNowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(sNowPlaying);
            } else if ("com.mivorio.dev883951.app1030207.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev883951.app1030207.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the manager's results: adopts a loaded or expanded list, starts an expansion when
     * loading failed, and clears the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // changed is decided before playlist is replaced: true when the service has no
                // list or its list isSameAs the old activity list.
                boolean changed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current modes are read before the swap and applied to the new list, so the
                // user's choices survive a reload.
                Playlist.RepeatMode cachedRepeatMode = getRepeatMode();
                Playlist.PlaylistMode cachedPlaylistMode = getPlaylistMode();
                Playlist managerPlaylist = Audio609822_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = cachedRepeatMode;
                    playlist.playlistMode = cachedPlaylistMode;
                    Playlist newPlaylist = playlist;

                    // Hand the reloaded playlist to the service, keeping its current track
                    if (audioService != null && newPlaylist != null) {
                        // ok decides whether the service receives the new list. It stays false
                        // only when the service's list neither matches the new one nor isSameAs
                        // it, so a different list the service is playing is left alone.
                        boolean ok = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.verifyState();
                            if (!servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSameAs(newPlaylist)) {
                                    // To keep playing the same track, the index comes first from
                                    // the service list's own current index when that item equals
                                    // the service's current item, then from searching the new list
                                    // by item, then by URI.
                                    int trackNumber = servicePlaylist.getCurrentIndex();
                                    boolean sameItem = false;
                                    if (trackNumber != -1) {
                                        AudioItem trackItem = servicePlaylist.getItem(trackNumber);
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (AudioItem.areEqual(trackItem, currentItem)) {
                                            sameItem = true;
                                        }
                                    }
                                    if (!sameItem) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            trackNumber = newPlaylist.indexOf(currentItem);
                                            if (trackNumber != -1) {
                                                sameItem = true;
                                            } else {
                                                trackNumber = newPlaylist.indexOfUri(currentItem.uri);
                                                if (trackNumber != -1) {
                                                    sameItem = true;
                                                }
                                            }
                                        }
                                    }
                                    // The found index is applied only when it is valid in the new
                                    // list.
                                    if (sameItem) {
                                        if (newPlaylist.isValidIndex(trackNumber)) {
                                            newPlaylist.setCurrentIndex(trackNumber);
                                        }
                                    }
                                    ok = true;
                                }
                            } else {
                                ok = true;
                            }
                            if (ok) {
                                // The new list takes over the service's player state before being
                                // handed over.
                                newPlaylist.playerState = audioService.getState();
                            }
                        } else {
                            ok = true;
                        }
                        if (ok) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.retryCount = 0;
                        }
                    }
                    // After the handover the rows, indicators and saved file are brought up to
                    // date.
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // With changed true, the service gets the list again, which also covers a
                    // service that had no list before.
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();

                    // A paused service playing this list resumes blinking the time.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded list, except that the list is not saved
                // again here and updateControls is not called; the spinner is hidden either way.
                boolean changed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode cachedRepeatMode = getRepeatMode();
                Playlist.PlaylistMode cachedPlaylistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio609822_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = cachedRepeatMode;
                    playlist.playlistMode = cachedPlaylistMode;
                    Playlist newPlaylist = playlist;

                    // Hand the expanded playlist to the service, keeping its current track
                    if (audioService != null && newPlaylist != null) {
                        boolean ok = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.verifyState();
                            if (!servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSameAs(newPlaylist)) {
                                    int trackNumber = servicePlaylist.getCurrentIndex();
                                    boolean sameItem = false;
                                    if (trackNumber != -1) {
                                        AudioItem trackItem = servicePlaylist.getItem(trackNumber);
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (AudioItem.areEqual(trackItem, currentItem)) {
                                            sameItem = true;
                                        }
                                    }
                                    if (!sameItem) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            trackNumber = newPlaylist.indexOf(currentItem);
                                            if (trackNumber != -1) {
                                                sameItem = true;
                                            } else {
                                                trackNumber = newPlaylist.indexOfUri(currentItem.uri);
                                                if (trackNumber != -1) {
                                                    sameItem = true;
                                                }
                                            }
                                        }
                                    }
                                    if (sameItem) {
                                        if (newPlaylist.isValidIndex(trackNumber)) {
                                            newPlaylist.setCurrentIndex(trackNumber);
                                        }
                                    }
                                    ok = true;
                                }
                            } else {
                                ok = true;
                            }
                            if (ok) {
                                newPlaylist.playerState = audioService.getState();
                            }
                        } else {
                            ok = true;
                        }
                        if (ok) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.retryCount = 0;
                        }
                    }
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefresh();
            } else if ("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev883951.app1030207.Audio609822.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for any string that is not a PlaylistStatus name. The
                    // manager must send exact enum names.
                    PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
                    switch (enumStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
