/*
 * Tests the audio cache service end to end on Robolectric. A local HttpServer on a free port
 * serves a fast audio answer, a slow trickling one and an HTML page. The tests start downloads
 * either from the screen's context menu or by calling the service directly, then pump the main
 * looper until a URI reaches the expected CacheItem status. Each test starts from cleared
 * registered maps and no current playlist. Afterwards it checks the file on disk, the stored flag,
 * the request's Accept header, and that no foreground or download notification is left. The
 * release latch holds the slow answer open so cancel and map-switch cases can act mid-download.
 */
package com.cynelor.lagugeishaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * 20000 zero bytes served as the audio body. Only their byte-for-byte match with the
     * downloaded file matters.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * Name of the older-style map file that writeOldMap creates in app-private storage.
     */
    private static final String OLD_MAP = "Audio554540_cache.dat";
    /**
     * Counted down once to end the slow answer's trickle. tearDown also counts it down so no
     * server thread stays in that loop after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Paths the server was asked for. Handler threads add to it while the test thread reads it,
     * hence a concurrent set.
     */
    private final Set<String> asked = ConcurrentHashMap.newKeySet();
    /**
     * Accept header of the latest request. It is volatile because a server thread writes it and
     * the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException
    {
        // Null is registered under both map names so each test starts without a map held over from
        // another.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap(OLD_MAP, null);
        Audio554540_PlaylistManager.setCurrentPlaylist(null);
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        cache = TestHost.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port, and base is built from the real port after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", false);
        serve("/slow.mp3", "audio/mpeg", true);
        serve("/page.mp3", "text/html; charset=utf-8", false);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        release.countDown();
        server.stop(0);
    }

    /** A slow answer trickles 100 bytes every 20 ms until released, then sends the rest. */
    private void serve(String path, String type, boolean slow)
    {
        server.createContext(path, exchange -> {
            asked.add(path);
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes the JDK server send a chunked body of unknown length. The slow
            // answer needs this because it writes its chunks and then the whole AUDIO array.
            exchange.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                // Stops after at most 500 chunks, about 10 s at 20 ms each, even if never
                // released, so a handler cannot run forever.
                for (int i = 0; slow && i < 500 && release.getCount() > 0; i++)
                {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                    LockSupport.parkNanos(20000000);
                }
                out.write(AUDIO);
            }
        });
    }

    /** Starts the screen on a saved playlist of remote tracks on the test server. */
    private Audio554540 screen(String... paths)
    {
        String[] uris = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++)
        {
            // Each track's URI also fills the second and third arrays of setTracks, and each is
            // typed "file".
            uris[i] = base + paths[i];
            types[i] = "file";
        }
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio554540/playlist_997513_636870_554540";
        builder.setTracks(uris, uris, uris, types);
        Audio554540_PlaylistManager.setCurrentPlaylist(builder.build());
        // The playlist is saved through the manager service, and the test waits for SAVED. The
        // in-memory current playlist is then cleared before the screen starts, and the assertion
        // checks that row 0 still holds the first URI.
        app.startService(new Intent(Audio554540_PlaylistManager.ACTION_SAVE, null, app, Audio554540_PlaylistManager.class)
            .putExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.FILENAME", "Audio554540_playlist.json"));
        assertTrue(TestHost.pumpUntil(() -> Audio554540_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 10000));
        Audio554540_PlaylistManager.setCurrentPlaylist(null);
        Audio554540 activity = TestHost.startScreen();
        assertEquals(uris[0], ((TrackAdapter)activity.recyclerView.getAdapter()).playlist.getUri(0));
        return activity;
    }

    /**
     * The RoboMenuItem's id carries the row position and its group id selects the action.
     * onContextItemSelected must report the item as handled.
     */
    private static void menu(Audio554540 activity, int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * Waits through TestHost.pumpUntil, with a limit of 10000, for the cache map to report the
     * status. The result is false if the limit runs out.
     */
    private boolean reaches(String uri, CacheItem.Status status)
    {
        return TestHost.pumpUntil(() -> cache.cacheMap.getStatus(uri) == status, 10000);
    }

    /** No foreground service and no download notification left. */
    private void assertNoNotification()
    {
        // Neither a foreground notification on the service nor a posted notification with the
        // download id may remain.
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertNull(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
    }

    /**
     * Builds a map with one URI already downloaded as old.mp3 and writes it under OLD_MAP. It
     * returns that file so tests can watch whether it is deleted.
     */
    private File writeOldMap(String uri) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(uri, "old.mp3");
        map.setDownloaded(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(OLD_MAP, Context.MODE_PRIVATE)))
        {
            map.write(out);
        }
        return app.getFileStreamPath(OLD_MAP);
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolder() throws IOException
    {
        Audio554540 activity = screen("/song.mp3");
        String uri = base + "/song.mp3";
        // Group 12 on row 0. The assertions that follow expect it to download the track.
        menu(activity, 12, 0);
        assertTrue(reaches(uri, CacheItem.Status.DOWNLOADED));
        File file = new File(cache.getPath(uri));
        // The file must sit directly in the map's folder, not in a subfolder.
        assertEquals(cache.cacheMap.getFolder(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isStored(uri));
        assertEquals("audio/*", accept);
        TestHost.pump();
        assertNoNotification();
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile()
    {
        Audio554540 activity = screen("/song.mp3");
        // Group 11 on row 0. The test expects the track to play from the local file, so
        // isStreaming must be false.
        menu(activity, 11, 0);
        AudioService audio = TestHost.service(AudioService.class);
        assertTrue(TestHost.pumpUntil(audio::isPlaying, 10000));
        assertEquals(base + "/song.mp3", audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertNoNotification();
    }

    @Test
    public void cancelDuringASlowAnswer()
    {
        Audio554540 activity = screen("/slow.mp3");
        String uri = base + "/slow.mp3";
        menu(activity, 12, 0);
        assertTrue(reaches(uri, CacheItem.Status.DOWNLOADING));
        assertTrue(shadowOf(cache).getLastForegroundNotification() != null);
        // The path is taken before cancelling so the test can afterwards check that the partial
        // file is gone.
        String path = cache.getPath(uri);
        // Group 13 while still DOWNLOADING. It is expected to end in CANCELLED with no file and no
        // notification left.
        menu(activity, 13, 0);
        assertTrue(reaches(uri, CacheItem.Status.CANCELLED));
        assertFalse(new File(path).exists());
        assertFalse(cache.isStored(uri));
        assertNoNotification();
    }

    @Test
    public void deleteRemovesTheFile()
    {
        Audio554540 activity = screen("/song.mp3");
        String uri = base + "/song.mp3";
        menu(activity, 12, 0);
        assertTrue(reaches(uri, CacheItem.Status.DOWNLOADED));
        File file = new File(cache.getPath(uri));
        assertTrue(file.exists());
        // Group 19 on a downloaded track is expected to remove the file and return the status to
        // READY.
        menu(activity, 19, 0);
        assertTrue(reaches(uri, CacheItem.Status.READY));
        assertFalse(file.exists());
        assertFalse(cache.isStored(uri));
    }

    @Test
    public void htmlAnswerGivesError()
    {
        String uri = base + "/page.mp3";
        // The answer has a text/html type, so the download must end in ERROR and leave no file.
        assertTrue(cache.queueDownload(uri));
        assertTrue(reaches(uri, CacheItem.Status.ERROR));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(cache.isStored(uri));
        assertNoNotification();
    }

    @Test
    public void downloadOfADownloadedTrackLeavesNoNotification()
    {
        String uri = base + "/song.mp3";
        cache.queueDownload(uri);
        assertTrue(reaches(uri, CacheItem.Status.DOWNLOADED));
        // Clearing asked shows that the second request for a stored URI never reaches the server.
        // Its status is expected to read READY instead.
        asked.clear();
        assertTrue(cache.queueDownload(uri));
        TestHost.pump();
        assertEquals(CacheItem.Status.READY, cache.cacheMap.getStatus(uri));
        assertTrue(asked.isEmpty());
        assertNoNotification();
    }

    @Test
    public void cancelOfAQueuedDownloadFetchesNothing()
    {
        String slow = base + "/slow.mp3";
        String uri = base + "/song.mp3";
        // The slow download is running, so the second URI waits in the queue behind it.
        cache.queueDownload(slow);
        assertTrue(reaches(slow, CacheItem.Status.DOWNLOADING));
        cache.queueDownload(uri);
        TestHost.pump();
        // The cancel goes straight to FileDownloader with the URI and a current timestamp, while
        // the queued URI has not started yet.
        app.startService(new Intent("com.example.lagugeishaoffline.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
            .putExtra("com.example.lagugeishaoffline.extra.FROM_URI", uri)
            .putExtra("com.example.lagugeishaoffline.extra.TIMESTAMP", System.currentTimeMillis()));
        TestHost.pump();
        // The slow answer is released only after the cancel has been delivered. The queued URI
        // must end CANCELLED without /song.mp3 ever being asked for.
        release.countDown();
        assertTrue(reaches(uri, CacheItem.Status.CANCELLED));
        assertTrue(reaches(slow, CacheItem.Status.DOWNLOADED));
        assertFalse(asked.contains("/song.mp3"));
        assertNoNotification();
    }

    @Test
    public void downloadForAFileNoLongerCurrentGoesThroughTheUpdater() throws IOException
    {
        String slow = base + "/slow.mp3";
        // The download starts while other.dat is current, and the current file switches to
        // audio_cache.dat mid-download. The finished entry must then be in other.dat and not in
        // the new current map.
        cache.setCurrentFile("other.dat", false);
        cache.queueDownload(slow);
        assertTrue(reaches(slow, CacheItem.Status.DOWNLOADING));
        cache.setCurrentFile("audio_cache.dat", false);
        release.countDown();
        // The foreground notification going away marks that the download has finished.
        assertTrue(TestHost.pumpUntil(() -> shadowOf(cache).getLastForegroundNotification() == null, 10000));
        assertTrue(AudioCacheLoader.load(app, "other.dat").isStored(slow));
        assertFalse(cache.hasItem(slow));
        assertNoNotification();
    }

    @Test
    public void mapIsSavedAndFoundAgainAtTheNextBind()
    {
        Audio554540 activity = screen("/song.mp3");
        String uri = base + "/song.mp3";
        // A one-element array lets the anonymous receiver set a flag that the lambda below can
        // read.
        boolean[] saved = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only a SAVED broadcast naming audio_cache.dat counts.
                saved[0] = "audio_cache.dat".equals(intent.getStringExtra("com.example.lagugeishaoffline.extra.FILENAME"));
            }
        };
        IntentFilter filter = new IntentFilter("com.example.lagugeishaoffline.AudioCache.broadcast.SAVED");
        // Adding CATEGORY_DEFAULT lets broadcasts sent with the default category still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        menu(activity, 12, 0);
        assertTrue(TestHost.pumpUntil(() -> saved[0], 10000));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        String path = cache.getPath(uri);
        // a new process: the service ends, nothing is registered, the screen binds again
        cache.onDestroy();
        // After the restart the map must be read back from file and give the same path for the URI
        // as before.
        AudioCacheService.registerMap("audio_cache.dat", null);
        TestHost.setUp();
        cache = TestHost.service(AudioCacheService.class);
        TestHost.startScreen();
        assertTrue(TestHost.pumpUntil(() -> cache.isStored(uri), 10000));
        assertEquals(path, cache.getPath(uri));
    }

    @Test
    public void loadOfAFileThatIsNotCurrentIsReportedEachTime() throws IOException
    {
        // Loading a map that is not the current one must broadcast LOADED on every request. The
        // second start must raise the count to 2, not leave it at 1.
        writeOldMap(base + "/old.mp3");
        int[] loaded = new int[1];
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                loaded[0]++;
            }
        };
        IntentFilter filter = new IntentFilter("com.example.lagugeishaoffline.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent load = new Intent("com.example.lagugeishaoffline.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
            .putExtra("com.example.lagugeishaoffline.extra.FILENAME", OLD_MAP);
        app.startService(load);
        assertTrue(TestHost.pumpUntil(() -> loaded[0] == 1, 10000));
        app.startService(load);
        assertTrue(TestHost.pumpUntil(() -> loaded[0] == 2, 10000));
        // getCacheMap by file name returns the map that was loaded.
        assertTrue(AudioCacheService.getCacheMap(OLD_MAP).isStored(base + "/old.mp3"));
    }

    @Test
    public void oldMapIsMergedOnceAndDeleted() throws IOException
    {
        String uri = base + "/old.mp3";
        File old = writeOldMap(uri);
        TestHost.startScreen();
        // Opening the screen merges the old map into audio_cache.dat and deletes the old file.
        assertTrue(TestHost.pumpUntil(() -> !old.exists(), 10000));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isStored(uri));
        assertTrue(cache.isStored(uri));
        // the next bind finds it marked and merges no file of that name again
        String other = base + "/other.mp3";
        writeOldMap(other);
        cache.onDestroy();
        TestHost.setUp();
        cache = TestHost.service(AudioCacheService.class);
        TestHost.startScreen();
        TestHost.pump();
        // The second old file outlives the restart, and its URI is not in the cache.
        assertTrue(old.exists());
        assertFalse(cache.hasItem(other));
    }
}
