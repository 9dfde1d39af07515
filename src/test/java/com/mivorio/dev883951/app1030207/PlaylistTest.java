package com.mivorio.dev883951.app1030207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import standin.StandInHost;

/** Playlist rules: moving under the repeat and shuffle modes, the saved file, feed expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Audio609836's four tracks (asset, asset, remote, stream). */
    private Playlist fixed(Playlist.RepeatMode repeatMode, Playlist.PlaylistMode playlistMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio609836_track_files,
                R.array.Audio609836_track_titles, R.array.Audio609836_track_descriptions, R.array.Audio609836_track_types);
        expander.id = "fixed";
        expander.folder = "Audio609836/playlist_1";
        expander.repeatMode = repeatMode;
        expander.playlistMode = playlistMode;
        return expander.build();
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = fixed(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        assertEquals(0, off.previous());
        assertEquals(1, off.next(Playlist.AdvanceType.MANUAL));
        off.setCurrentIndex(3);
        assertEquals(-1, off.next(Playlist.AdvanceType.END_OF_TRACK));
        assertEquals(-1, off.next(Playlist.AdvanceType.MANUAL));
        assertEquals(3, off.getCurrentIndex());
        assertEquals(2, off.previous());

        Playlist one = fixed(Playlist.RepeatMode.ONE_TRACK, Playlist.PlaylistMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        assertEquals(1, one.next(Playlist.AdvanceType.END_OF_TRACK));
        assertEquals(2, one.next(Playlist.AdvanceType.MANUAL));
        one.setCurrentIndex(3);
        assertEquals(-1, one.next(Playlist.AdvanceType.MANUAL));

        Playlist all = fixed(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SEQUENTIAL);
        all.setCurrentIndex(3);
        assertEquals(0, all.next(Playlist.AdvanceType.END_OF_TRACK));
        assertEquals(3, all.previous());
        assertEquals("morning-bell.wav", all.getItemUri(0));
        assertNull(all.getItem(4));
    }

    @Test
    public void shuffleMakesAnOrderThatNextAndPreviousFollow() {
        Playlist all = fixed(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SHUFFLE);
        all.setCurrentIndex(2);
        all.shuffle();
        int[] played = new int[5];
        played[0] = 2;
        Set<Integer> seen = new HashSet<>();
        for (int i = 1; i < 5; i++) {
            played[i] = all.next(Playlist.AdvanceType.END_OF_TRACK);
            seen.add(played[i]);
        }
        assertEquals(4, seen.size());
        assertEquals(2, played[4]);
        for (int i = 3; i >= 0; i--) {
            assertEquals(played[i], all.previous());
        }
        Playlist copy = fixed(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SHUFFLE);
        assertFalse(copy.hasSameOrder(all));
        // No shuffle() yet: the first next makes an order; OFF stops after its last track.
        copy.setCurrentIndex(-1);
        for (int i = 0; i < 4; i++) {
            assertTrue(copy.next(Playlist.AdvanceType.MANUAL) >= 0);
        }
        assertEquals(-1, copy.next(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void savedFileRoundTrip() throws Exception {
        Playlist playlist = fixed(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SHUFFLE);
        playlist.setCurrentIndex(2);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        long before = System.currentTimeMillis();
        saver.save(app, "round.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.SAVED, saver.state);
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist loaded = loader.getPlaylist(app);
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loaded.matches(playlist));
        assertEquals("Audio609836/playlist_1", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(3).type.isLiveStream());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.load(app, "round.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(app));

        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        try {
            new Playlist.PlaylistLoader().load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
    }

    @Test
    public void expandReadsTheFeedIntoRemoteTracks() throws Exception {
        StandInHost.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("feed", null);
            expander.author = "Harbor desk";
            assertTrue(expander.isPending());
            Playlist playlist = expander.expand(array(R.array.Audio609822_track_files), array(R.array.Audio609822_track_titles),
                    array(R.array.Audio609822_track_descriptions), array(R.array.Audio609822_track_types)).build();
            assertFalse(expander.isPending() || expander.isRunning());
            assertEquals(5, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertTrue(playlist.getItem(1).isDownloadable());
            AudioItem episode = playlist.getItem(3);
            assertEquals(AudioItem.Type.REMOTE, episode.type);
            assertEquals("http://media.harborwave-radio.net/episodes/episode-102.wav", episode.uri);
            assertEquals("Episode 102: The Night Ferry", episode.title);
            assertEquals("Aboard the last ferry of the night.", episode.description);
            assertEquals("Episode 101: Lighthouse Keepers", playlist.getItem(4).title);
            assertEquals("Harborwave Weekly", playlist.title);
            assertEquals("Harbor desk", playlist.author);
            assertEquals("Society & Culture", playlist.category);
            assertEquals("http://media.harborwave-radio.net/images/weekly.png", playlist.imageUrl);
        } finally {
            StandInHost.stop();
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedFailsTheExpansion() throws Exception {
        StandInHost.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("feed", "Feed");
            expander.expand(new String[]{"a.wav", "http://feeds.harborwave-radio.net/podcast/missing.xml"}, new String[]{"A", "F"},
                    new String[]{"", ""}, new String[]{"asset", "podcast"});
            assertFalse(expander.isCancelled());
            assertNull(expander.build());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("feed", "Feed");
            cancelled.cancel();
            cancelled.expand(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"});
            assertTrue(cancelled.isCancelled());
            assertNull(cancelled.build());
        } finally {
            StandInHost.stop();
        }
    }
}
