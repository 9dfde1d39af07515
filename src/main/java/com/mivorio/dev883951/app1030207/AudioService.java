package com.mivorio.dev883951.app1030207;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it for its state and
 * start it with the play, pause, stop, next and previous actions; every change of the player is
 * told to them through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.dev883951.app1030207.";
    private static final String EXTRA = PREFIX + "extra.";

    /**
     * The created instance, reached by the playlist managers' worker threads.
     */
    private static volatile AudioService running;

    /**
     * Tracks that failed in a row and were skipped. It is cleared when a track is prepared.
     */
    public int retryCount;

    /**
     * Main looper: offer() posts here from worker threads, so takePlaylist runs on the same thread
     * as onStartCommand and the player's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * Set once the player is prepared; a track paused while preparing is not yet.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The item loaded in the player; null while stopped.
     */
    private AudioItem item;
    private int playerType;
    /**
     * Set when playback was paused for a short loss of the audio focus: it goes on when the focus
     * comes back. The screens clear it whenever the user acts.
     */
    private boolean resumePending;
    /**
     * A PLAY for a playlist this service does not hold waits here until the playlist is loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        if (resumePending && (state == State.Paused)) {
                            resume();
                        }
                        resumePending = false;
                    } else if (state == State.Playing) {
                        // A lasting loss (AUDIOFOCUS_LOSS) pauses for good. A transient loss marks
                        // the track to resume when the focus is gained.
                        resumePending = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
                        pause();
                    }
                }
            };

    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    private static void offer(final Playlist playlist) {
        // Read once into a local, because onDestroy may clear running between the check and the
        // post.
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    /**
     * Takes a loaded playlist when a PLAY waits for it (and it holds the track asked for), or when
     * it is the playlist being played and still holds the track in the player.
     */
    private void takePlaylist(Playlist loaded) {
        // Both the id and the index must match. A loaded playlist without the asked-for index
        // leaves the PLAY waiting.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)
                && loaded.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            retryCount = 0;
            play(pendingTrackIndex);
        } else if (loaded.isSameAs(playlist)) {
            // While stopped, item is null and the loaded copy's own current index is used. If the
            // index is invalid, the service keeps its old playlist.
            int index = (item != null) ? loaded.indexOf(item) : loaded.getCurrentIndex();
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
                loaded.playerState = state;
                playlist = loaded;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any start command arrives, so offer() reaches this instance from then on.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance is left in place.
        if (running == this) {
            running = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY naming another playlist waits for it to load. One with no id, or the held id,
            // plays the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Loaded by the playlist's manager, which hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    // The loaded playlist comes back through onPlaylistLoaded. If the intent was
                    // cancelled, the wait is dropped and nothing plays.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else if (playlist != null && playlist.size() > 0) {
                // -1 (no TRACK_INDEX) or an index out of range starts at the first track.
                if (!playlist.isValidIndex(index)) {
                    index = 0;
                }
                // Resumes only when the paused track has the uri asked for; any other track gets a
                // new player.
                if (state == State.Paused && item.isSameAs(playlist.getItem(index))) {
                    resume();
                } else {
                    play(index);
                }
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                advance(Playlist.AdvanceType.MANUAL);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // The earlier player is released first, so its callbacks cannot act on the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before the async prepare, so a PAUSE during it is recorded and onPrepared leaves the
        // track paused.
        setState(State.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // As the screens read assets: relative to the folder, or the whole path without one.
                String folder = playlist.folder;
                // With folder "jazz" and uri "a.mp3", this opens "jazz/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // A failed setup counts as a failed track, as onError does.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares resets the count, so only failures in a row stop playback.
        retryCount = 0;
        prepared = true;
        // A track paused while it was being prepared stays paused.
        if (state == State.Preparing) {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance(Playlist.AdvanceType.END_OF_TRACK);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so onCompletion is not called after it.
        return true;
    }

    /**
     * Reports the track that cannot be played and skips it; once every track has failed in a row
     * playback stops, leaving the error on show.
     */
    private void fail() {
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        // With 3 tracks, the third failure in a row stops playback. stop() runs before the ERROR
        // broadcast, so the error comes after the Stopped state.
        boolean allFailed = ++retryCount >= playlist.size();
        if (allFailed) {
            stop();
        }
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        if (!allFailed) {
            advance(Playlist.AdvanceType.MANUAL);
        }
    }

    /**
     * Moves on under the playlist's repeat and shuffle modes; stops when the playlist says so.
     */
    private void advance(Playlist.AdvanceType type) {
        // A negative index from next() ends playback.
        int index = playlist.next(type);
        if (index < 0) {
            stop();
        } else {
            play(index);
        }
    }

    private void resume() {
        if (!prepared) {
            // Paused before it was prepared: onPrepared starts it.
            setState(State.Preparing);
            return;
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // Preparing too: the screens show its pause button, so a slow start can be interrupted.
        if (isPlaying()) {
            // A player still preparing has not started and must not be paused; only the state
            // changes.
            if (state == State.Playing) {
                player.pause();
            }
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        item = null;
        // A waiting PLAY is dropped too, so a playlist that loads after a stop does not start.
        pendingPlaylistId = null;
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so getDuration, getCurrentPosition and seekTo never touch
        // a released one.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the same state, so a screen that reads the playlist sees it.
            playlist.playerState = newState;
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist that replaces another one leaves that one stopped.
     */
    public void setPlaylist(Playlist playlist) {
        // Handing over the same playlist again keeps its state.
        if (this.playlist != null && !this.playlist.isSameAs(playlist)) {
            this.playlist.playerState = State.Stopped;
        }
        this.playlist = playlist;
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /**
     * A track being prepared counts as playing: the screens show its pause button.
     */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isStreaming() {
        return item != null && item.isUrl();
    }

    public boolean hasTrack() {
        return item != null;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public String getNowPlayingText() {
        if (item == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri.
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }
}
