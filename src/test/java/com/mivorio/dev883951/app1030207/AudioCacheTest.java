/*
 * Drives AudioCacheService under Robolectric through intents and direct calls, with StandInHost
 * started before each test and stopped after it. The tests cover downloads, refused and
 * unreachable urls, cancelling, deleting, saving and reloading the index, merging a second index,
 * and the size limit of AudioCacheMap. Downloads run on their own thread, so the tests poll
 * through await. await alternates running started services and idling the main looper until a
 * condition holds or ten seconds pass.
 */
package com.mivorio.dev883951.app1030207;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInHost;

/** AudioCacheService with the classes it starts: downloads, cancel, delete, save/load, merge. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the service's action and extra names, as in P + "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev883951.app1030207.";
    /**
     * The download test expects the cached copy to match, byte for byte, the file under stubs.dir
     * at host/files/ followed by this URL's host and path.
     */
    private static final String TRACK = "http://media.harborwave-radio.net/tracks/evening-tide.wav";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInHost.start();
    }

    @After
    public void tearDown() {
        ServiceRunner.reset();
        StandInHost.stop();
    }

    /**
     * An explicit intent to AudioCacheService; for example, "START" gives the action P +
     * "AudioCache.action.START".
     */
    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /**
     * Starts the service with START and returns the running instance, for tests that call its
     * methods directly.
     */
    private AudioCacheService startCacheService() {
        app.startService(cacheIntent("START"));
        ServiceRunner.runStartedServices(app);
        return ServiceRunner.service(AudioCacheService.class);
    }

    /** Runs started services and the main looper until done holds; the downloader works on its own thread. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline: once it passes, the assert below fails the test. The 10 ms sleep
        // between rounds gives the download thread time to progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ServiceRunner.runStartedServices(app);
            // Idling the main looper runs whatever is queued on it before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * getCacheItem must return an item for url on every poll, because its status is read without a
     * null check.
     */
    private void awaitStatus(AudioCacheService service, String url, CacheItem.Status status) throws InterruptedException {
        await(() -> service.getCacheItem(url).status == status);
    }

    @Test
    public void downloadFetchesTheFileAndSendsTheAutoplayIntent() throws Exception {
        // Request code 0 and an immutable PendingIntent. After the download, the last broadcast
        // sent must carry this action, test.AUTOPLAY.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        ServiceRunner.runStartedServices(app);
        AudioCacheService service = ServiceRunner.service(AudioCacheService.class);
        awaitStatus(service, TRACK, CacheItem.Status.DOWNLOADED);

        File served = new File(System.getProperty("stubs.dir"), "host/files/media.harborwave-radio.net/tracks/evening-tide.wav");
        assertTrue(service.isCached(TRACK));
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(service.getCachePath(TRACK)).toPath()));
        // Only the last broadcast is checked, so no other broadcast may follow the autoplay
        // intent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("test.AUTOPLAY", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void refusedMimeTypeAndUnreachableHostEndInError() throws Exception {
        AudioCacheService service = startCacheService();
        // an HTML page (the Shoutcast status page) and a host that does not answer
        for (String url : new String[] {"http://stream.harborwave-radio.net:8000/7.html", "http://offline.harborwave-radio.net/tracks/a.wav"}) {
            // download returns true for both urls even though each ends in ERROR, so its result
            // means the request was accepted.
            assertTrue(service.download(url));
            awaitStatus(service, url, CacheItem.Status.ERROR);
            // After ERROR, neither a cache entry nor a file at the cache path may remain.
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getCachePath(url)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesThePartFile() throws Exception {
        // a local server (not proxied) that sends the file slowly until the client goes away
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Serves one connection. It polls every 5 ms until the request arrives, sends headers
        // announcing 1000000 bytes, then writes 1000 bytes every 25 ms, 400 times. That is about
        // 10 s for 400000 bytes, so the transfer is still running when cancelled.
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                while (in.available() == 0) {
                    Thread.sleep(5);
                }
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 1000000\r\n\r\n".getBytes("US-ASCII"));
                for (int i = 0; i < 400; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(25);
                }
            } catch (Exception e) {
                // the client closed the connection
            }
        });
        thread.start();
        try {
            // The server was bound to port 0 on loopback, so the url takes the port the system
            // chose from getLocalPort.
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/slow.wav";
            AudioCacheService service = startCacheService();
            service.download(url);
            // Cancelling only once DOWNLOADING is seen makes it a running transfer that gets
            // stopped.
            awaitStatus(service, url, CacheItem.Status.DOWNLOADING);
            service.cancelDownload(url);
            awaitStatus(service, url, CacheItem.Status.CANCELLED);
            assertFalse(new File(service.getCachePath(url)).exists());
        } finally {
            // Closing the server socket and joining the thread for up to 10 s lets the serving
            // thread finish before the next test; its writes fail into the catch once the client
            // is gone.
            server.close();
            thread.join(10000);
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = startCacheService();
        service.download(TRACK);
        awaitStatus(service, TRACK, CacheItem.Status.DOWNLOADED);
        File file = new File(service.getCachePath(TRACK));
        assertTrue(file.exists());
        // asked again, it is found cached and no download is left counted in the foreground
        assertTrue(service.download(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());

        // DELETE goes through onStartCommand, and await runs the started service until the url is
        // no longer cached. The item stays tracked, now with status READY.
        app.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", TRACK));
        await(() -> !service.isCached(TRACK));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(TRACK).status);

        // a delete that ends after the service is destroyed
        service.download(TRACK);
        awaitStatus(service, TRACK, CacheItem.Status.DOWNLOADED);
        File again = new File(service.getCachePath(TRACK));
        List<Runnable> deletes = new ArrayList<>();
        // AsyncTasks executed from here on are queued in deletes instead of run, so the delete
        // that deleteCache starts is held until the service has been reset.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        assertTrue(service.deleteCache(TRACK));
        ServiceRunner.reset();
        // Runs the held delete, then idles the main looper so its completion runs too; the file
        // must be gone even though the service no longer exists.
        deletes.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.exists());
    }

    @Test
    public void saveThenLoadRestoresTheItems() throws Exception {
        AudioCacheService service = startCacheService();
        // Set before the download, so the item goes into the map that is saved as test_cache.dat.
        service.setCacheFile("test_cache.dat");
        service.download(TRACK);
        awaitStatus(service, TRACK, CacheItem.Status.DOWNLOADED);
        // Kept to compare with the name the reloaded map gives the same url.
        String name = service.getItemName(TRACK);
        // the end of the download saves the index; SAVE_CACHE writes it again
        File index = app.getFileStreamPath("test_cache.dat");
        await(index::exists);
        // a change made while a save runs is written by the next save of changes only
        service.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 0);
        Thread.sleep(5);
        service.setItemStatus(TRACK, CacheItem.Status.PAUSED);
        ServiceRunner.runStartedServices(app);
        // Deleting the index makes the await below pass only once the ONLY_IF_CHANGED save writes
        // a new file; the reload then shows PAUSED.
        assertTrue(index.delete());
        app.startService(cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        await(index::exists);

        // a new service, with the saved map gone from memory
        ServiceRunner.reset();
        // Clears the in-memory map registered under this name, so LOAD_CACHE has to read the file.
        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService restarted = startCacheService();
        app.startService(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"));
        // LOAD_CACHE registers the map once it has been read; setCacheFile is called only after
        // that.
        await(() -> AudioCacheService.getRegisteredCache("test_cache.dat") != null);
        restarted.setCacheFile("test_cache.dat");
        assertTrue(restarted.isCached(TRACK));
        assertEquals(name, restarted.getItemName(TRACK));
        assertEquals(CacheItem.Status.PAUSED, restarted.getCacheItem(TRACK).status);
    }

    @Test
    public void mergeFoldsASecondIndexIntoTheCurrentOneAndDeletesIt() throws Exception {
        String other = "http://media.harborwave-radio.net/tracks/other.wav";
        // A map of size 10 with no delete listener, holding another url as cached and TRACK as
        // ERROR.
        AudioCacheMap second = new AudioCacheMap(10, null);
        second.setFileName(other, "other.wav");
        second.setCached(other, true);
        second.setStatus(TRACK, CacheItem.Status.ERROR);
        AudioCacheService.registerCache("second_cache.dat", second);
        // AudioCacheSaver writes the registered second map to second_cache.dat. The registration
        // is then cleared, so the merge has to read the file.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "second_cache.dat"));
        ServiceRunner.runStartedServices(app);
        AudioCacheService.registerCache("second_cache.dat", null);

        AudioCacheService service = startCacheService();
        // an item of the unnamed map is kept when the first file is set
        service.setItemStatus(TRACK, CacheItem.Status.PAUSED);
        service.setCacheFile("main_cache.dat");
        service.mergeCacheFile("second_cache.dat");
        // The merge deletes second_cache.dat when it is done, and await waits for that.
        await(() -> !app.getFileStreamPath("second_cache.dat").exists());
        assertTrue(service.isCached(other));
        assertEquals("other.wav", service.getItemName(other));
        // the current map wins for a url both hold
        assertEquals(CacheItem.Status.PAUSED, service.getCacheItem(TRACK).status);
    }

    @Test
    public void mapDropsItsOldestItemAndFilePastItsSize() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size 2; the listener records each dropped item as its key followed by the delete result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        new File(map.getDirectory()).mkdirs();
        String name = map.generateFileName(TRACK);
        assertTrue(name.endsWith(".wav"));
        // Three names, each with a real file. The third goes past the size of 2, so u1, the
        // oldest, is dropped and its file deleted, recorded as "u1 true".
        for (String url : new String[] {"u1", "u2", "u3"}) {
            map.setFileName(url, url + ".wav");
            assertTrue(new File(map.getCachePath(url)).createNewFile());
        }
        File oldest = new File(map.getDirectory(), "u1.wav");
        // Polled rather than checked at once, in case the drop's delete completes after
        // setFileName returns.
        await(() -> !deleted.isEmpty());
        assertEquals("[u1 true]", deleted.toString());
        assertFalse(oldest.exists());
        assertFalse(map.isTracked("u1"));
        assertTrue(map.isTracked("u2") && map.isTracked("u3"));
        // a name already on disk is not handed out again
        assertTrue(new File(map.getDirectory(), name).createNewFile());
        assertNotEquals(name, map.generateFileName(TRACK));
    }
}
