/*
 * Drives Audio554540_PlaylistManager by starting it as a service with request intents and
 * recording every local broadcast it sends, then checks its static current playlist and status
 * against what was sent or stored. Each request goes through start, which clears the recorded
 * broadcasts. await then pumps TestHost until find sees the named action, optionally carrying a
 * given EXTRA_STATUS. The helpers playlist, save and load build playlists, write them at a chosen
 * age and read the file back, so file contents can be compared with the manager's results. The
 * last two tests check Playlist's next, previous and shuffle directly, with no service involved.
 */
package com.cynelor.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cynelor.lagugeishaoffline.Playlist.PlaylistFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist manager's actions, sent as the screen sends them and heard as the screen hears
 * them, then the playlist rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Playlist file name in the app's private file storage. request passes it as EXTRA_FILENAME,
     * and save, load and the tests that delete or replace the file use the same name, so they
     * touch the file the manager reads and writes.
     */
    private static final String FILE = "Audio554540_playlist.json";
    /**
     * Each action is this prefix plus a status word, for example BROADCAST + "PLAYLIST_LOADED";
     * find compares whole action strings.
     */
    private static final String BROADCAST = "com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.";
    /**
     * One day in milliseconds. It is the max age of the fresh load, and twice it backdates a file
     * so it is judged stale.
     */
    private static final long DAY = 86400000L;

    /**
     * Broadcasts heard since the last start, in arrival order. start clears it and find scans a
     * copy of it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Records without any filtering; find picks intents out by action and status afterwards.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        // LocalBroadcastManager is a static singleton: screens of earlier tests would still hear
        // the manager's broadcasts (and change the playlist they carry) without a new instance.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // mInstance is private, so reflection is needed. Setting it to null makes the next
        // getInstance build a new manager.
        instance.setAccessible(true);
        instance.set(null, null);
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // Clears the manager's static current playlist, so nothing from an earlier test carries
        // over; tests that need one set it themselves.
        Audio554540_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // The five actions the manager is heard sending in these tests, ERROR included, so
        // failures are recorded too.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
        {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if all its categories are in the filter, so broadcasts that carry
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // Unregisters from the instance setUp created, so this test's receiver stops recording.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadOfAFreshFileGivesTheSavedPlaylistWithEveryComparedField() throws Exception
    {
        Playlist playlist = playlist(true);
        playlist.mode = Playlist.Mode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.title = "Songs";
        playlist.getItem(1).artist = "Someone";
        playlist.setCurrentIndex(2);
        // An age of 0 leaves the file's timestamp at the time of writing, well inside the one-day
        // limit below.
        save(playlist, 0);

        // A file written moments ago is younger than DAY, so the load should report FRESH.
        start(request(Audio554540_PlaylistManager.ACTION_LOAD).putExtra(Audio554540_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DAY));

        await("PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, Audio554540_PlaylistManager.getStatus(app));
        Playlist loaded = Audio554540_PlaylistManager.getCurrentPlaylist();
        // The manager's current playlist is null since setUp, so a different object proves it was
        // rebuilt from the file.
        assertNotSame(playlist, loaded);
        // every field Audio554540.syncWithServicePlaylist compares, and the rest of the list
        assertEquals(Arrays.asList(playlist.path, playlist.id, playlist.ownerClassName, "Audio554540", playlist.mode, playlist.type,
                playlist.repeatMode, playlist.timestamp, playlist.items, playlist.shuffleOrder, "Songs", 2),
            Arrays.asList(loaded.path, loaded.id, loaded.ownerClassName, loaded.folder, loaded.mode, loaded.type,
                loaded.repeatMode, loaded.timestamp, loaded.items, loaded.shuffleOrder, loaded.title, loaded.getCurrentIndex()));
        // isSame must also hold between the saved playlist and the one read back.
        assertTrue(loaded.isSame(playlist));
    }

    @Test
    public void loadOfAFileOlderThanADayIsStale() throws Exception
    {
        // Backdated by two days before writing.
        save(playlist(true), 2 * DAY);

        // No EXTRA_MAX_AGE_MILLISECS here, so the two-day-old file is judged by the manager's own
        // limit.
        start(request(Audio554540_PlaylistManager.ACTION_LOAD));

        await("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // A stale file leaves no current playlist.
        assertNull(Audio554540_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadWithoutAFileIsNotFound()
    {
        // With no file at all the load reports NOT_FOUND, not an error.
        app.deleteFile(FILE);

        start(request(Audio554540_PlaylistManager.ACTION_LOAD));

        await("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysThenSavesThem() throws Exception
    {
        // Removes any file, so the one checked at the end can only come from this expand's save.
        app.deleteFile(FILE);
        // A trackless playlist, like the one the screen starts from; the expand fills its tracks
        // from the resource arrays named in expandRequest.
        Playlist source = playlist(false);
        Audio554540_PlaylistManager.setCurrentPlaylist(source);

        start(expandRequest());

        await("PLAYLIST_EXPANDED", null);
        Playlist expanded = Audio554540_PlaylistManager.getCurrentPlaylist();
        // Three tracks, one per entry of the resource arrays.
        assertEquals(3, expanded.size());
        assertEquals("Track 2", expanded.getItem(1).title);
        assertTrue(expanded.getItem(0).isAsset());
        // isSame still holds against the trackless source, so expanding keeps the playlist's
        // identity while adding items.
        assertTrue(expanded.isSame(source));
        assertEquals("Audio554540", expanded.folder);
        // received is not cleared between the two awaits, so PLAYLIST_SAVED, sent after the expand
        // because of EXTRA_SAVE_AFTER_EXPANDING, is still found.
        await("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Audio554540_PlaylistManager.getStatus(app));
        // Reads the file back independently of the manager and compares its tracks with the
        // expanded ones.
        assertEquals(expanded.items, load().items);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception
    {
        app.deleteFile(FILE);
        Playlist playlist = playlist(true);
        Audio554540_PlaylistManager.setCurrentPlaylist(playlist);

        start(request(Audio554540_PlaylistManager.ACTION_SAVE));

        // The SAVED broadcast carries the file name it wrote in EXTRA_FILENAME.
        assertEquals(FILE, await("PLAYLIST_SAVED", null).getStringExtra(Audio554540_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, Audio554540_PlaylistManager.getStatus(app));
        assertEquals(playlist.items, load().items);
    }

    @Test
    public void cancelDuringAnExpandGivesCancelledExpanding() throws Exception
    {
        // A LOAD that reads a named pipe holds the manager's worker until the pipe is opened for
        // writing, so the EXPAND queued behind it is still to run when the CANCEL comes.
        File pipe = app.getFileStreamPath(FILE);
        // The files directory may not exist yet in a fresh Robolectric app.
        pipe.getParentFile().mkdirs();
        // mkfifo fails on an existing path, so any earlier file is removed first.
        pipe.delete();
        // Exit code 0 means the named pipe was made, which needs a host with mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Audio554540_PlaylistManager.setCurrentPlaylist(playlist(false));
        // Started directly rather than through start, in this order: the LOAD blocks on the pipe,
        // the EXPAND queues behind it, and the CANCEL arrives while both are pending.
        app.startService(request(Audio554540_PlaylistManager.ACTION_LOAD));
        app.startService(expandRequest());
        app.startService(new Intent(Audio554540_PlaylistManager.ACTION_CANCEL, null, app, Audio554540_PlaylistManager.class));
        // Delivers the three start commands.
        TestHost.pump();

        // Should the worker never open the pipe, this opens it after a while, so the test fails
        // instead of hanging.
        Thread watchdog = new Thread(() -> {
            try { Thread.sleep(20000); new FileInputStream(pipe).close(); } catch (Exception e) { }
        });
        // A daemon thread, so a sleeping watchdog never keeps the JVM alive after the tests.
        watchdog.setDaemon(true);
        watchdog.start();
        // Opening for writing blocks until the worker's LOAD opens the pipe for reading. Closing
        // at once gives that read an empty stream and frees the worker for the queued EXPAND.
        new FileOutputStream(pipe).close();

        // The EXPAND, cancelled while still queued, reports CANCELLED_EXPANDING.
        await("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // A cancelled expand sends neither an expanded nor a saved broadcast.
        assertNull(find("PLAYLIST_EXPANDED", null));
        assertNull(find("PLAYLIST_SAVED", null));
    }

    @Test
    public void anEmptyFilenameIsAnErrorToLoadOrSave()
    {
        // A current playlist exists, so the SAVE fails on the empty name alone.
        Audio554540_PlaylistManager.setCurrentPlaylist(playlist(true));

        start(request(Audio554540_PlaylistManager.ACTION_LOAD).putExtra(Audio554540_PlaylistManager.EXTRA_FILENAME, ""));
        // Load and save report distinct statuses for the same empty name; start clears received
        // between them, so each await sees only its own ERROR.
        await("ERROR", PlaylistStatus.ERROR_LOADING);

        start(request(Audio554540_PlaylistManager.ACTION_SAVE).putExtra(Audio554540_PlaylistManager.EXTRA_FILENAME, ""));
        await("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void contentThatIsNotAPlaylistFailsToLoad() throws Exception
    {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE))
        {
            // Valid JSON with none of a playlist's fields.
            out.write("{\"saved\": 1}".getBytes("UTF-8"));
        }
        PlaylistFile file = new PlaylistFile();

        // Loads through PlaylistFile directly, the same path load below uses.
        file.load(app, FILE);

        assertEquals(PlaylistFile.PlaylistFileState.FAILED, file.state);

        start(request(Audio554540_PlaylistManager.ACTION_LOAD));

        // The manager turns that failed read into NOT_LOADED with ERROR_LOADING.
        await("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // After the failure the manager is no longer marked as loading or expanding.
        assertFalse(Audio554540_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void nextAndPreviousStopOrWrapAtBothEndsByRepeatMode()
    {
        Playlist playlist = playlist(true);
        // OFF: stops at the last and at the first track
        playlist.setCurrentIndex(1);
        // With three tracks, index 1 plus one is the last track 2. From there both triggers return
        // false and the index stays at 2.
        assertTrue(playlist.next(Playlist.Trigger.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.Trigger.MANUAL));
        assertFalse(playlist.next(Playlist.Trigger.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // ALL_TRACKS: wraps round both ways
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 0 previous wraps to 2, and next from 2 wraps to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK: the end of a track plays it again; a manual move goes on and wraps round
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // At index 2 a completion keeps index 2, while a manual next goes to 0 and previous goes
        // back to 2.
        assertTrue(playlist.next(Playlist.Trigger.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleMakesAnOrderOfEveryTrackOnceThatNextAndPreviousFollow()
    {
        Playlist playlist = playlist(true);
        playlist.mode = Playlist.Mode.SHUFFLE;

        // Builds shuffleOrder, a list of track indexes that next and previous follow in SHUFFLE
        // mode.
        playlist.shuffle();

        List<Integer> order = playlist.shuffleOrder;
        assertEquals(3, order.size());
        // Size 3 and set {0, 1, 2} together mean each track appears exactly once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        // Starts at the first position of the order. Each step below moves one position in the
        // order, whatever the track indexes are.
        playlist.setCurrentIndex(order.get(0));
        playlist.next(Playlist.Trigger.MANUAL);
        assertEquals((int) order.get(1), playlist.getCurrentIndex());
        playlist.next(Playlist.Trigger.COMPLETION);
        assertEquals((int) order.get(2), playlist.getCurrentIndex());
        // At the last position of the order, next returns false.
        assertFalse(playlist.next(Playlist.Trigger.MANUAL));
        playlist.previous();
        assertEquals((int) order.get(1), playlist.getCurrentIndex());
    }

    /** The playlist as Audio554540 builds it, from the track arrays or without tracks. */
    private Playlist playlist(boolean withTracks)
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio554540/playlist_997513_636870_554540";
        builder.origin = Playlist.Builder.Origin.RESOURCES;
        Resources res = app.getResources();
        if (withTracks)
        {
            // Four parallel arrays, one entry per track: file, title, description and type.
            builder.setTracks(res.getStringArray(R.array.Audio554540_track_files), res.getStringArray(R.array.Audio554540_track_titles),
                res.getStringArray(R.array.Audio554540_track_descriptions), res.getStringArray(R.array.Audio554540_track_types));
        }
        builder.type = Playlist.Type.AUTOMATIC;
        builder.ownerClassName = Audio554540.class.getName();
        return builder.build();
    }

    private void save(Playlist playlist, long age) throws Exception
    {
        PlaylistFile file = new PlaylistFile(playlist);
        // Moves the file's timestamp back by age before writing, so a load judges it that many
        // milliseconds old.
        file.timestamp -= age;
        // MODE_PRIVATE replaces any existing file of that name.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE)))
        {
            file.write(out);
        }
    }

    private Playlist load() throws Exception
    {
        PlaylistFile file = new PlaylistFile();
        file.load(app, FILE);
        // Builds the Playlist from the file as read, apart from the manager's current playlist.
        return new Playlist(file, app);
    }

    private Intent request(String action)
    {
        // An explicit intent aimed at the manager service. It always names FILE, and tests that
        // need another name overwrite the extra.
        return new Intent(action, null, app, Audio554540_PlaylistManager.class).putExtra(Audio554540_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    private Intent expandRequest()
    {
        // Resource ids of the four track arrays, plus the flag that makes the manager save once it
        // has expanded.
        return request(Audio554540_PlaylistManager.ACTION_EXPAND)
            .putExtra(Audio554540_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio554540_track_files)
            .putExtra(Audio554540_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio554540_track_titles)
            .putExtra(Audio554540_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio554540_track_descriptions)
            .putExtra(Audio554540_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio554540_track_types)
            .putExtra(Audio554540_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private void start(Intent intent)
    {
        // Cleared before starting, so await sees only this request's broadcasts. Tests that await
        // twice after one start rely on both staying.
        received.clear();
        app.startService(intent);
    }

    /** Waits for the broadcast, with that status when one is given. */
    private Intent await(String name, PlaylistStatus status)
    {
        // pumpUntil runs the looper until find matches or 10 seconds pass, and the failure message
        // names the missing action and status.
        assertTrue(name + " " + status, TestHost.pumpUntil(() -> find(name, status) != null, 10000));
        return find(name, status);
    }

    private Intent find(String name, PlaylistStatus status)
    {
        // Iterates over a copy, so a broadcast recorded meanwhile cannot disturb the loop. The
        // first match in arrival order wins.
        for (Intent intent : new ArrayList<>(received))
        {
            // The status is compared by enum name with the EXTRA_STATUS string; a null status
            // matches any intent of that action.
            if ((BROADCAST + name).equals(intent.getAction())
                && (status == null || status.name().equals(intent.getStringExtra(Audio554540_PlaylistManager.EXTRA_STATUS))))
            {
                return intent;
            }
        }
        return null;
    }
}
