/*
 * Checks Playlist at its edges under Robolectric: moving past either end of a four-track list in
 * each repeat mode, a PlaylistLoader that is cancelled or reads a truncated JSON file, and a
 * PlaylistExpander whose feed cannot be fetched or that is cancelled before it expands. Each test
 * builds its own playlist, loader or expander, so no state passes between tests. The feed test
 * starts StandInHost and stops it in finally, so a failed assertion cannot leave it running.
 */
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

import standin.StandInHost;

/** Playlist rules the screens do not reach: the ends of the list, a cancelled or bad load, a feed that fails. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The resource arrays and the files directory used below both come from this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Audio609836's four tracks (asset, asset, remote, stream). */
    private Playlist fixed(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio609836_track_files,
                R.array.Audio609836_track_titles, R.array.Audio609836_track_descriptions, R.array.Audio609836_track_types);
        // The mode is set on the expander before build, so the built Playlist starts with it.
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    @Test
    public void previousAtTheFirstTrackAndManualNextAtTheLast() {
        Playlist off = fixed(Playlist.RepeatMode.OFF);
        // With repeat OFF, previous at the first track returns 0 rather than wrapping.
        assertEquals(0, off.previous());
        Playlist all = fixed(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        // ALL_TRACKS wraps: previous from index 0 gives 3, the last index of the four tracks.
        assertEquals(3, all.previous());
        // ONE_TRACK repeats only at a track's end: a manual next moves on, and stops after the last
        Playlist one = fixed(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(3);
        assertEquals(-1, one.next(Playlist.AdvanceType.MANUAL));
        // The refused advance leaves the current index where it was.
        assertEquals(3, one.getCurrentIndex());
    }

    @Test
    public void cancelledLoadAndBadFile() throws Exception {
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Marked CANCELLED before load is called, the loader yields no playlist afterwards.
        cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.load(app, "round.json");
        assertNull(cancelled.getPlaylist(app));

        // The JSON stops after its first key, so the file exists but cannot be parsed.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            // The failure must be a parse error rather than a missing file, and the loader must
            // record it in hasFailed.
            assertFalse(expected instanceof FileNotFoundException);
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedFailsTheExpansion() throws Exception {
        StandInHost.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("feed", "Feed");
            // The second entry is of type podcast, so expansion tries to fetch its feed, which
            // cannot be had.
            expander.expand(new String[]{"a.wav", "http://feeds.harborwave-radio.net/podcast/missing.xml"}, new String[]{"A", "F"},
                    new String[]{"", ""}, new String[]{"asset", "podcast"});
            // A failed fetch is not a cancellation, yet build still returns null.
            assertFalse(expander.isCancelled());
            assertNull(expander.build());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("feed", "Feed");
            // Cancelled before expand, the expander builds nothing, even from a single asset
            // track.
            cancelled.cancel();
            cancelled.expand(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"});
            assertTrue(cancelled.isCancelled());
            assertNull(cancelled.build());
        } finally {
            StandInHost.stop();
        }
    }
}
