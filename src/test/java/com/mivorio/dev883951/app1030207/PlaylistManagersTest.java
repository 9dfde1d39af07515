/*
 * Checks the screens' playlist managers through the intents the app sends them, along with the
 * local broadcasts they answer with and the status each records. One test covers the refresh menu
 * of Audio609822. checkManager takes one manager through LOAD with no file, then EXPAND with save
 * and LOAD of the saved file. It continues with LOAD of a file made stale and SAVE to a valid and
 * an empty name. For lists that can be expanded, it also cancels a blocked EXPAND. Each manager's
 * static state is reached by reflection through call.
 */
package com.mivorio.dev883951.app1030207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

/** The screens' lists and the three playlist managers' LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra prefix shared by all managers, unlike the per-screen action prefix that checkManager
     * builds.
     */
    private static final String EXTRA = "com.mivorio.dev883951.app1030207.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received so far, each stored as its action suffix plus /STATUS when a status was
     * sent. heard() drains it.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInHost.start();
    }

    @After
    public void tearDown() {
        ServiceRunner.reset();
        StandInHost.stop();
    }

    private static String rowTitle(ViewGroup list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithItsProgressShown() {
        Audio609822 activity = Robolectric.buildActivity(Audio609822.class).setup().get();
        ServiceRunner.runStartedServices(activity);
        ViewGroup list = activity.findViewById(R.id.recycler);
        assertEquals(5, list.getChildCount());
        assertEquals("Harbor Bells", rowTitle(list, 0));
        // Deleting the saved file lets the end of the test show that the refresh wrote it again.
        File saved = new File(app.getFilesDir(), "Audio609822_playlist.json");
        assertTrue(saved.delete());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item carries an action view only while its EXPAND is pending. It gets one on
        // click and loses it once the start has been delivered.
        assertNull(refresh.getActionView());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        // peek reads the queued start without taking it off the queue, so runStartedServices below
        // still delivers it.
        assertEquals(Audio609822_PlaylistManager.getActionPrefix() + "action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        ServiceRunner.runStartedServices(activity);
        assertNull(refresh.getActionView());
        assertEquals(5, list.getChildCount());
        assertEquals("Episode 102: The Night Ferry", rowTitle(list, 3));
        assertEquals(PlaylistStatus.SAVED, Audio609822_PlaylistManager.readStatus(activity));
        assertTrue(saved.isFile());
    }

    // ---- the managers, driven through their intents ----

    private void start(String prefix, Class<?> manager, String action, Intent extras) {
        // The action is the prefix, then action., then the name, such as
        // com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.action.LOAD. It is
        // delivered at once through ServiceRunner.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        if (extras != null) {
            intent.putExtras(extras);
        }
        app.startService(intent);
        ServiceRunner.runStartedServices(app);
    }

    /** Calls one of the manager's static methods: readStatus(app), getCurrentPlaylist(), setCurrentPlaylist(p). */
    private Object call(Class<?> manager, String name, Object... args) throws Exception {
        // Takes the first declared method with the given name, whatever its parameter types.
        // invoke(null, ...) requires each method to be static. readStatus always gets the app as
        // its only argument, whatever args holds.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, "readStatus".equals(name) ? new Object[]{app} : args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent file(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    /** What the manager broadcast since the last call: action (and STATUS when sent). */
    private String heard() {
        // Entries are joined with spaces, so two broadcasts from one call read "PLAYLIST_EXPANDED
        // PLAYLIST_SAVED".
        String s = String.join(" ", heard);
        heard.clear();
        return s;
    }

    /**
     * files, titles, descriptions and types are array resource ids. tracks is the size the
     * expanded list must reach.
     */
    private void checkManager(String screen, Class<? extends IntentService> manager, int files, int titles, int descriptions, int types, int tracks) throws Exception {
        String prefix = "com.mivorio.dev883951.app1030207." + screen + ".PlaylistManager.";
        String filename = screen + "_test.json";
        IntentFilter filter = new IntentFilter();
        // Listens to all five broadcasts of this screen's manager. Receivers from earlier calls
        // stay registered, but they name other screens' actions and so do not add to heard.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the last dot of the action, so ...broadcast.ERROR is stored
                // as ERROR, then ERROR_SAVING is appended when STATUS holds it.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : "/" + status));
            }
        }, filter);

        // No file exists under this name yet, so LOAD answers NOT_FOUND and records that status.
        start(prefix, manager, "LOAD", file(filename));
        assertEquals(screen, "PLAYLIST_NOT_LOADED/NOT_FOUND", heard());
        assertEquals(PlaylistStatus.NOT_FOUND, call(manager, "readStatus"));

        // A list with only an id is made the manager's current list and given to the audio
        // service, so the service holds the list that EXPAND replaces.
        Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(app);
        header.id = screen;
        Playlist before = header.build();
        call(manager, "setCurrentPlaylist", before);
        // the audio service, which holds the playlist before expansion, is handed the expanded one
        app.startService(new Intent(app, AudioService.class));
        ServiceRunner.runStartedServices(app);
        AudioService audio = ServiceRunner.service(AudioService.class);
        audio.setPlaylist(before);
        Intent expand = file(filename).putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes the manager save after expanding. That is why two broadcasts
        // arrive and the status becomes SAVED.
        start(prefix, manager, "EXPAND", expand);
        assertEquals(screen, "PLAYLIST_EXPANDED PLAYLIST_SAVED", heard());
        Playlist expanded = (Playlist) call(manager, "getCurrentPlaylist");
        assertEquals(tracks, expanded.size());
        // The service holds the very object the manager now holds, not a copy built from it.
        assertSame(expanded, audio.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, call(manager, "readStatus"));

        // The cast passes one null argument, not a null varargs array, so the manager's current
        // list is cleared before the file is loaded.
        call(manager, "setCurrentPlaylist", (Object) null);
        start(prefix, manager, "LOAD", file(filename));
        assertEquals(screen, "PLAYLIST_LOADED", heard());
        assertEquals(PlaylistStatus.FRESH, call(manager, "readStatus"));
        // The loaded list is a new object read back from the file, so it is compared with matches
        // rather than by identity.
        assertTrue(expanded.matches(call(manager, "getCurrentPlaylist")));

        File saved = new File(app.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 25 hours, which is 90,000,000 ms. A list that old makes
        // LOAD report STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        start(prefix, manager, "LOAD", file(filename));
        assertEquals(screen, "PLAYLIST_NOT_LOADED/STALE", heard());

        start(prefix, manager, "SAVE", file(filename));
        assertEquals(screen, "PLAYLIST_SAVED", heard());
        // An empty file name makes the SAVE fail with ERROR_SAVING.
        start(prefix, manager, "SAVE", file(""));
        assertEquals(screen, "ERROR/ERROR_SAVING", heard());

        // Lists for which isExpandable is false skip the CANCEL check.
        if (!Playlist.isExpandable(app, types, files)) {
            return;
        }
        // CANCEL while an EXPAND waits for its feed (on a socket that never answers) stops it.
        IntentService service = ServiceRunner.service(manager);
        // onHandleIntent runs on a thread of its own, by reflection, because an IntentService
        // handles its queued intents one at a time. Through the queue, CANCEL would run only after
        // EXPAND ended.
        Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                work.invoke(service, new Intent(prefix + "action.EXPAND").putExtras(expand));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // The fetch is pointed at a loopback socket that accepts but never replies, so the EXPAND
        // blocks. The saved http.proxyPort is put back in finally.
        String proxyPort = System.getProperty("http.proxyPort");
        try (ServerSocket stall = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(stall.getLocalPort()));
            // accept gives up after 10 s, so a worker that never connects fails the test instead
            // of hanging it.
            stall.setSoTimeout(10000);
            worker.start();
            // Once the worker's request has connected, the EXPAND is waiting on it, and CANCEL is
            // sent during that wait.
            try (Socket fetch = stall.accept()) {
                start(prefix, manager, "CANCEL", null);
            }
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
            // Gives the cancelled EXPAND up to 10 s to return after the socket closes.
            worker.join(10000);
        }
        // The cancelled EXPAND broadcasts from the worker thread, and LocalBroadcastManager
        // delivers it through the main looper, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen, "ERROR/CANCELLED_EXPANDING", heard());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(manager, "readStatus"));
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        // The three screens' expanded lists hold 5, 4 and 5 tracks. Each call uses its own file
        // name and action prefix.
        checkManager("Audio609822", Audio609822_PlaylistManager.class, R.array.Audio609822_track_files, R.array.Audio609822_track_titles,
                R.array.Audio609822_track_descriptions, R.array.Audio609822_track_types, 5);
        checkManager("Audio609836", Audio609836_PlaylistManager.class, R.array.Audio609836_track_files, R.array.Audio609836_track_titles,
                R.array.Audio609836_track_descriptions, R.array.Audio609836_track_types, 4);
        checkManager("Audio609839", Audio609839_PlaylistManager.class, R.array.Audio609839_track_files, R.array.Audio609839_track_titles,
                R.array.Audio609839_track_descriptions, R.array.Audio609839_track_types, 5);
    }
}
