/*
 * Exercises the Track info lookups behind Audio609822's and Audio609839's row menus, plus
 * Audio609839's list and playback, under Robolectric. setUp starts StandInHost, makes paused
 * AsyncTasks run on the calling thread, and turns asset file descriptors into keys, so metadata
 * added through addAssetMetadata is found when the same asset is opened again. The helpers open a
 * screen and run the services it started, long-press a row to pick Track info, and read the dialog
 * back as its title followed by each visible section's text joined with " | ". Tests that need
 * other host files call useStubsDir; tearDown restores stubs.dir and deletes that folder.
 */
package com.mivorio.dev883951.app1030207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import standin.StandInHost;

/**
 * Track info (the metadata lookups, Audio609822's dialog) and the screen Audio609839. The
 * expanded sample lists: 0 an asset, 1 a remote file, 2 the live stream, 3 and 4 feed episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each row holds the heading, line and text view ids of one section; shownInfo checks that all
     * three share one visibility and reads the text from the last.
     */
    private static final int[][] SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};
    /**
     * The station status text shown for the live stream.
     */
    private static final String STATION = "Server online\nListeners: 14 (11 unique)\nPeak listeners: 27\n"
            + "Max listeners: 250\nBitrate: 128 kbps";
    private Activity screen;
    private File stubs;
    private String stubsDir;

    @Before
    public void setUp() throws IOException {
        StandInHost.start();
        // lookups run at once; their results still reach the screen through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset's descriptor becomes a key built from its start offset, so metadata added for
        // an asset is found when the same asset is opened at the same offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() throws IOException {
        ServiceRunner.reset();
        StandInHost.stop();
        // stubs is set only by useStubsDir; the earlier stubs.dir is restored, or cleared when
        // there was none.
        if (stubs != null) {
            if (stubsDir == null) {
                System.clearProperty("stubs.dir");
            } else {
                System.setProperty("stubs.dir", stubsDir);
            }
            try (Stream<Path> files = Files.walk(stubs.toPath())) {
                // Reverse order deletes files before the folders that hold them, since a folder
                // must be empty to be deleted.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /** Points the stand-in host at an empty temporary stubs dir, until the test ends. */
    private File useStubsDir() throws IOException {
        stubs = Files.createTempDirectory("stubs").toFile();
        stubsDir = System.getProperty("stubs.dir");
        System.setProperty("stubs.dir", stubs.getPath());
        return stubs;
    }

    private Activity open(Class<? extends Activity> screenClass) {
        screen = Robolectric.buildActivity(screenClass).setup().get();
        // The services the screen started while opening are run, so the list and its service state
        // exist before the test acts.
        ServiceRunner.runStartedServices(screen);
        return screen;
    }

    private ViewGroup list() {
        return screen.findViewById(R.id.recycler);
    }

    private void addAssetMetadata(String path, int key, String value) throws IOException {
        // openFd gives the asset's descriptor with its start offset and length, which the
        // transform set in setUp turns into the key.
        AssetFileDescriptor fd = screen.getAssets().openFd(path);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), key, value);
    }

    /** Long-presses the row, chooses Track info and lets the lookup end. */
    private void trackInfo(int row) {
        assertTrue(list().getChildAt(row).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = screen.getString(R.string.audio_context_menu_track_info);
        int index = 0;
        // The menu must hold Track info; without it the index runs past the last item and
        // getItemAtPosition fails.
        while (!label.equals(items.getItemAtPosition(index).toString())) {
            index++;
        }
        items.performItemClick(items.getChildAt(index), index, index);
        // Idling delivers the lookup's result, which the executor set in setUp has already
        // computed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track-info dialog (the latest shown): its title, then the text of each section it shows. */
    private String shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title's text starts the string; the sections follow in SECTIONS order.
        StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int[] section : SECTIONS) {
            boolean visible = dialog.findViewById(section[2]).getVisibility() == View.VISIBLE;
            for (int id : section) {
                // Heading, line and text must be shown or hidden together.
                assertEquals(visible, dialog.findViewById(id).getVisibility() == View.VISIBLE);
            }
            if (visible) {
                // A visible artist section and description section, for example, give "title |
                // artist | description".
                shown.append(" | ").append(((TextView) dialog.findViewById(section[2])).getText());
            }
        }
        return shown.toString();
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    // ---- the lookups behind Audio609822's Track info ----

    @Test
    public void liveStreamShowsItsSongAndStationStatus() {
        open(Audio609822.class);
        trackInfo(2);
        // The stream shows its song, the station status and the item's description, each as a
        // section.
        assertEquals("Harborwave Radio Live\n\nMarin Okafor - Salt, Rope and Harbor Light | " + STATION
                + " | The station's live broadcast", shownInfo());
    }

    @Test
    public void assetShowsTheTitleAndBitrateOfItsMetadata() throws IOException {
        open(Audio609822.class);
        addAssetMetadata("Audio609822/playlist_2/harbor-bells.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bells at Dawn");
        // 705600 bits per second shows as 705 kbps: 705600 / 1000 is 705.6, and the fraction is
        // dropped.
        addAssetMetadata("Audio609822/playlist_2/harbor-bells.wav", MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        trackInfo(0);
        // With no station page behind an asset, the status counts read 0 and only the bitrate is
        // filled in.
        assertEquals("Harbor Bells\n\nBells at Dawn | Server online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Max listeners: 0\nBitrate: 705 kbps | Bells of the old harbor at dawn", shownInfo());
    }

    @Test
    public void assetLookupGoesOnAfterARotationWhileTheListIsLoaded() throws IOException {
        ActivityController<Audio609822> controller = Robolectric.buildActivity(Audio609822.class).setup();
        screen = controller.get();
        ServiceRunner.runStartedServices(screen);
        addAssetMetadata("Audio609822/playlist_2/harbor-bells.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bells at Dawn");
        // rotated while the lookup runs; the new screen's list is not loaded yet
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        trackInfo(0);
        // Restored before recreating, so the new screen's work, the pending lookup included, runs
        // at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = controller.recreate().get();
        // the system's part: the progress dialog comes back (Robolectric restores no managed dialog)
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The title from the metadata shows that the lookup begun before the rotation reached the
        // new screen.
        assertTrue(shownInfo().startsWith("Harbor Bells\n\nBells at Dawn | "));
    }

    @Test
    public void remoteFileShowsTheTitleAndBitrateItsMetadataHolds() {
        open(Audio609822.class);
        DataSource remote = DataSource.toDataSource("http://media.harborwave-radio.net/tracks/evening-tide.wav");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tide at the Breakwater");
        // 1411200 bits per second shows as 1411 kbps, as 1411200 / 1000 gives 1411.2 and the
        // fraction is dropped.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_BITRATE, "1411200");
        trackInfo(1);
        assertEquals("Evening Tide\n\nTide at the Breakwater | Server online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Max listeners: 0\nBitrate: 1411 kbps | Waves on the breakwater at dusk", shownInfo());
    }

    @Test
    public void aStationPageThatIsNotTheStatusPageShowsTheItemsOwnText() throws IOException {
        open(Audio609822.class);
        // seven fields, but not the status page's numbers
        File page = new File(useStubsDir(), "host/files/stream.harborwave-radio.net_8000/7.html");
        // The new stubs folder is empty, so the page's folders are made here.
        assertTrue(page.getParentFile().mkdirs());
        // Seven comma-separated words where the status page has numbers, so the dialog drops the
        // song and status and keeps the title and description.
        Files.write(page.toPath(), "<html><body>On, air, at, the, quay, all, night</body></html>".getBytes("UTF-8"));
        trackInfo(2);
        assertEquals("Harborwave Radio Live | The station's live broadcast", shownInfo());
    }

    // ---- the screen Audio609839 ----

    @Test
    public void listAfterItsPlaylistIsExpandedAndAfterAFreshLoad() {
        open(Audio609839.class);
        List<String> expanded = rowTitles();
        // Five rows once the feed is expanded: three from the playlist arrays and two feed
        // episodes.
        assertEquals(5, expanded.size());
        assertEquals("[Foghorn, Evening Tide, Harborwave Radio Live]", expanded.subList(0, 3).toString());
        // The first open expands and saves the playlist; the second reads it back with status
        // FRESH and must list the same titles.
        assertEquals(PlaylistStatus.SAVED, Audio609839_PlaylistManager.readStatus(screen));

        open(Audio609839.class);
        assertEquals(PlaylistStatus.FRESH, Audio609839_PlaylistManager.readStatus(screen));
        assertEquals(expanded, rowTitles());
    }

    @Test
    public void tapPlaysTheTrack() {
        open(Audio609839.class);
        // BindRecorder holds binds until this call, so the screen is connected to its service
        // before the tap.
        ServiceRunner.bindServices(screen);
        // MediaInfo gives 5000 ms of media and a 10 ms preparation delay, so idling 10 ms below
        // lets the player finish preparing and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.harborwave-radio.net/tracks/evening-tide.wav"),
                new ShadowMediaPlayer.MediaInfo(5000, 10));
        list().getChildAt(1).performClick();
        // The tap starts the service; running it here begins playback.
        ServiceRunner.runStartedServices(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        AudioService service = ServiceRunner.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Tide", service.getCurrentItem().title);

        // reopened while it plays, with its list expanded anew after the service connected
        new File(screen.getFilesDir(), "Audio609839_playlist.json").delete();
        screen = Robolectric.buildActivity(Audio609839.class).setup().get();
        ServiceRunner.bindServices(screen);
        ServiceRunner.runStartedServices(screen);
        // The playing track's row is activated in the rebuilt list.
        assertTrue(list().getChildAt(1).isActivated());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsArtistAlbumAndYear() throws IOException {
        open(Audio609839.class);
        addAssetMetadata("Audio609839/playlist_3/foghorn.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbor Pilots");
        addAssetMetadata("Audio609839/playlist_3/foghorn.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Watch");
        addAssetMetadata("Audio609839/playlist_3/foghorn.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
        trackInfo(0);
        // Artist, album and year sections show from the metadata, while the title and description
        // come from the item and no status section appears.
        assertEquals("Foghorn | Harbor Pilots | Night Watch | 1998 | The foghorn off the point", shownInfo());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsTitleAndDescription() {
        open(Audio609839.class);
        trackInfo(2);
        // Unlike Audio609822, this screen shows only the stream's title and description.
        assertEquals("Harborwave Radio Live | The station's live broadcast", shownInfo());
    }

    @Test
    public void failedLookupToastsAndItsUrlIsNotAskedAgain() throws IOException {
        Audio609839 activity = (Audio609839) open(Audio609839.class);
        useStubsDir(); // a host folder without the station's: its page cannot be read
        trackInfo(2);
        // The failed lookup shows a toast instead of the track-info dialog.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // no track-info dialog (Robolectric's removeDialog leaves the progress dialog up)
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));

        // asked again, the bad url is not looked up: the dialog shows the item's own text
        trackInfo(2);
        // The count stays at 1, so the second choice raised no new failure.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Harborwave Radio Live | The station's live broadcast", shownInfo());
    }
}
