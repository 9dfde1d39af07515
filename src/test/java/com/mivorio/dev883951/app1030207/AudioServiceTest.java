/*
 * Drives Audio609836 under Robolectric and checks AudioService's state, the playlist position and
 * what the controls show. Each test first calls start. It builds the screen and binds the service,
 * and registers media info for the four sample tracks. With that info, preparing a track takes
 * PREPARE ms and playing it takes LENGTH ms. It then delivers the service starts. The helpers tap,
 * click and menu act on the screen and then deliver any service start that the action queued. Time
 * only passes when idle advances the main looper, so every step that waits for a track to prepare
 * or end must idle for it.
 */
package com.mivorio.dev883951.app1030207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInHost;

/**
 * Playback behind Audio609836's controls, under Robolectric's MediaPlayer. Its sample tracks:
 * 0 and 1 assets, 2 a remote file, 3 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in ms given to every track. 5000 ms is shown as 0:05 in the total-time text.
     */
    private static final int LENGTH = 5000;
    /**
     * Preparation delay in ms. A tapped track reaches Playing only after the looper is idled this
     * long.
     */
    private static final int PREPARE = 1000;
    /**
     * Prefix for the service's intent extras. The tests append ERROR_MESSAGE, TRACK_INDEX,
     * PLAYLIST_ID and PLAYLIST_LOAD_INTENT to it.
     */
    private static final String EXTRA = "com.mivorio.dev883951.app1030207.extra.";

    private final Context app = RuntimeEnvironment.getApplication();
    private Audio609836 screen;
    private AudioService service;

    @After
    public void tearDown() {
        ServiceRunner.reset();
        StandInHost.stop();
    }

    /**
     * Media info is registered only once the service exists, because source() reads the service's
     * playlist. It is registered before runStartedServices, so a track that the launch intent asks
     * for finds its info when it prepares.
     */
    private void start(Intent launch) throws IOException {
        screen = Robolectric.buildActivity(Audio609836.class, launch).setup().get();
        ServiceRunner.bindServices(screen);
        service = ServiceRunner.service(AudioService.class);
        // an asset's data source is told by its place in the apk
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Keying an asset by its offset alone makes the DataSource built in source() equal
                // to the one the player builds for the same asset, even when the two use different
                // FileDescriptor objects.
                return "asset@" + offset;
            }
        });
        // One entry for each sample track, indices 0 to 3, each with the same length and
        // preparation delay.
        for (int i = 0; i < 4; i++) {
            ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
        }
        ServiceRunner.runStartedServices(screen);
    }

    /**
     * Builds the same DataSource key the service's player uses. Non-asset items are keyed by their
     * URI. Asset items are keyed by descriptor, start offset and length, opened under the
     * playlist's folder.
     */
    private DataSource source(int index) throws IOException {
        Playlist playlist = service.getPlaylist();
        AudioItem item = playlist.getItem(index);
        if (!item.isAsset()) {
            return DataSource.toDataSource(item.uri);
        }
        AssetFileDescriptor fd = app.getAssets().openFd(playlist.folder + "/" + item.uri);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /**
     * Advances the main looper's clock, which runs due timers such as preparation completion,
     * track end and the blinker.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Clicks the recycler child at this position. No idle follows, so a tapped track is still
     * Preparing when the call returns.
     */
    private void tap(int row) {
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        ServiceRunner.runStartedServices(screen);
    }

    /**
     * Unlike tap, this waits PREPARE ms afterwards, so a button that starts or changes a track
     * leaves that track Playing.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        ServiceRunner.runStartedServices(screen);
        idle(PREPARE);
    }

    /**
     * Selects an options-menu item through the activity shadow, then delivers any service start it
     * queued.
     */
    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        ServiceRunner.runStartedServices(screen);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Besides the state and the index, checks that the service's current item is the very same
     * object as that playlist entry.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertSame(service.getPlaylist().getItem(index), service.getCurrentItem());
    }

    /**
     * LENGTH + PREPARE ms is long enough for the current track to end and the next one to be
     * prepared. Returns the index the playlist has moved to.
     */
    private int finishTrack() {
        idle(LENGTH + PREPARE);
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tapOnRowPlaysItAndScreenShowsPlaying() throws IOException {
        start(null);
        tap(1);
        assertEquals(AudioService.State.Preparing, service.getState());
        idle(PREPARE);
        assertPlaying(1);
        // The playlist's playerState field must agree with the service's own state.
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Quay Wind", text(R.id.track_title));
        // LENGTH of 5000 ms is formatted as 0:05.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(LENGTH, service.getDuration());
    }

    @Test
    public void pauseSeekResumeAndStopFromMenu() throws IOException {
        start(null);
        // a pause while preparing holds the track once it is prepared, and Play starts it
        tap(1);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        click(R.id.play);
        assertPlaying(1);

        tap(2);
        // After PREPARE, a further 1000 ms leaves track 2 about one second into playback before
        // the pause.
        idle(PREPARE + 1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // the current time blinks while paused
        View time = screen.findViewById(R.id.time_current);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            idle(500); // one Blinker interval
            shown.add(time.getVisibility());
        }
        // Readings 0 and 2 match, and readings 1 and 3 match. VISIBLE is 0 and INVISIBLE is 4, so
        // only one of each summing to 4 proves the view alternates between them.
        assertEquals(shown.get(0), shown.get(2));
        assertEquals(shown.get(1), shown.get(3));
        assertEquals(View.VISIBLE + View.INVISIBLE, shown.get(0) + shown.get(1));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. idle(0) then runs the
        // tasks already due before the position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle(0);
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.play);
        assertPlaying(2);
        // it goes on from where it was sought to
        assertEquals(3000 + PREPARE, service.getCurrentPosition(), 100);
        // Once playback has gone on for 1500 ms, the blinker is expected to have left the time
        // text VISIBLE.
        idle(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(AudioService.State.Stopped, service.getPlaylist().playerState);
        // Once stopped, the service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousButtons() throws IOException {
        start(null);
        // Track 0 is not idled to Playing. The Next click's own wait is what lets track 1 prepare.
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        assertPlaying(1);
        assertEquals("Quay Wind", text(R.id.track_title));
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleModes() throws IOException {
        start(null);
        // repeat off: the next track follows, and the last one ends playback
        tap(2);
        // Track 2 plays after this idle. finishTrack ends it and prepares track 3.
        idle(PREPARE);
        assertEquals(3, finishTrack());
        assertPlaying(3);
        // Track 3 is the last track, so with repeat off its end leaves the service Stopped.
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());

        // With repeat single, the end of track 1 starts track 1 again.
        menu(R.id.repeat_mode_single);
        tap(1);
        idle(PREPARE);
        finishTrack();
        assertPlaying(1);

        // With repeat all, the end of the last track, 3, wraps to track 0.
        menu(R.id.repeat_mode_all);
        tap(3);
        idle(PREPARE);
        finishTrack();
        assertPlaying(0);

        // shuffle: every track plays once before any plays again
        menu(R.id.shuffle_mode_on);
        // Track 0 is already playing, so it seeds the set. The three track ends that follow must
        // bring the other three indices for the set to reach 4.
        Set<Integer> played = new HashSet<>();
        played.add(0);
        for (int i = 0; i < 3; i++) {
            played.add(finishTrack());
        }
        assertEquals(4, played.size());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void unplayableTrackReportsErrorIsCountedAndSkipped() throws IOException {
        start(null);
        final List<String> errors = new ArrayList<>();
        // CATEGORY_DEFAULT is added so that broadcasts carrying that category still match the
        // filter.
        IntentFilter filter = new IntentFilter("com.mivorio.dev883951.app1030207.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);

        // Preparing track 2 now throws, so the error is reported during the tap itself, before any
        // idle.
        ShadowMediaPlayer.addException(source(2), new IOException("no route to host"));
        tap(2);
        assertEquals("[Unable to play Evening Tide]", errors.toString());
        // retryCount counts failures in a row. It is 1 after the failed track and back to 0 once
        // track 3 plays.
        assertEquals(1, service.retryCount);
        idle(PREPARE);
        assertPlaying(3);
        assertEquals(0, service.retryCount);

        // every track failing in a row stops playback, with the last error on show
        menu(R.id.repeat_mode_all);
        // All four sources now throw. With repeat all, each track fails once, which gives four
        // errors and retryCount 4 before playback stops.
        for (int i = 0; i < 4; i++) {
            ShadowMediaPlayer.addException(source(i), new IOException("unplayable"));
        }
        errors.clear();
        tap(1);
        assertEquals(4, errors.size());
        assertEquals(4, service.retryCount);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Morning Bell", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws IOException {
        // AutoPlayTrack in the launch intent starts track 2 without a tap. start() registers media
        // info before delivering the service starts, so the track can prepare.
        start(new Intent(app, Audio609836.class).putExtra("AutoPlayTrack", 2));
        idle(PREPARE);
        assertPlaying(2);
        assertEquals("Evening Tide", text(R.id.track_title));
    }

    @Test
    public void autoPlayOfAnotherScreenLeavesATrackPausedInThisList() throws IOException {
        start(null);
        tap(1);
        idle(PREPARE);
        click(R.id.pause);
        StandInHost.start();
        Audio609822 other = Robolectric.buildActivity(Audio609822.class,
                new Intent(app, Audio609822.class).putExtra("AutoPlayTrack", 0)).setup().get();
        // the service connects first, then the list arrives from its manager
        ServiceRunner.bindServices(other);
        ServiceRunner.runStartedServices(other);
        idle(PREPARE);
        // The other screen's AutoPlayTrack does not take over. The service stays Paused on Quay
        // Wind, track 1 of this screen's list.
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals("Quay Wind", service.getCurrentItem().title);
    }

    @Test
    public void playOfAPlaylistNotHeldLoadsItAndPlaysItOnArrival() throws IOException {
        start(null);
        // Saves this screen's tracks to saved.json under a new id, so the list the play intent
        // names is not the one the service holds.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app).addTracks(app,
                R.array.Audio609836_track_files, R.array.Audio609836_track_titles,
                R.array.Audio609836_track_descriptions, R.array.Audio609836_track_types);
        builder.folder = "Audio609836/playlist_1";
        builder.id = "saved-harbor-sounds";
        new Playlist.PlaylistLoader(builder.build()).save(app, "saved.json");

        // The play intent names the saved list by id and carries a PendingIntent that starts the
        // manager's load of saved.json. TRACK_INDEX 1 is the track expected to play once that list
        // has arrived.
        Intent load = Audio609836_PlaylistManager.createLoadIntent(app, "saved.json");
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "saved-harbor-sounds")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // Delivers the queued service starts. Idling PREPARE then lets track 1 of the loaded list
        // reach Playing.
        ServiceRunner.runStartedServices(screen);
        idle(PREPARE);
        assertEquals("saved-harbor-sounds", service.getPlaylist().id);
        assertPlaying(1);
    }
}
