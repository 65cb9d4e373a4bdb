/*
 * Tests the Track info flow of Audio554540: choosing it shows a ProgressDialog while a
 * TrackInfoTask gathers data. The screen then removes that dialog and either shows an info dialog
 * (title, description and, for streams, a server status field) or shows nothing. Bundled and
 * remote files get their metadata from ShadowMediaMetadataRetriever. Streams fetch a status page
 * from local HttpServer instances, and a CountDownLatch can hold a response so the task is still
 * running when cancelled. The last test calls ShoutcastInfoTask.parse directly on status page
 * text.
 */
package com.cynelor.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Every server that server() starts is kept here so tearDown can stop it.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * A single count: handlers started with wait block on it until the test or tearDown counts
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Audio554540 activity;
    /**
     * Dialog id recorded by the shadow activity in askTrackInfo; progressRemoved looks it up.
     */
    private int progressId;

    @Before
    public void setUp()
    {
        Audio554540_PlaylistManager.setCurrentPlaylist(null);
        TestHost.setUp();
        // Each test starts from the screen's own list; useTrack replaces it when needed.
        activity = TestHost.startScreen();
    }

    @After
    public void tearDown()
    {
        // Counting down first frees any handler still waiting, so no server thread stays blocked
        // when the servers stop.
        release.countDown();
        for (HttpServer server : servers)
        {
            server.stop(0);
        }
        // Drops the file-descriptor transform a test may have set, so it cannot leak into later
        // tests.
        DataSource.reset();
    }

    /** A server on a free port; page != null is served as /7.html (after the latch when wait). */
    private String server(String page, boolean wait) throws IOException
    {
        // Port 0 lets the system pick a free port; the returned URL reads the chosen one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (page != null)
        {
            // Only /7.html is served; any other path on this server gets HttpServer's default 404.
            server.createContext("/7.html", exchange -> {
                try
                {
                    if (wait)
                    {
                        release.await();
                    }
                }
                catch (InterruptedException ex)
                {
                    // handle may only throw IOException, so the interrupt is wrapped in one.
                    throw new IOException(ex);
                }
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                // The length sent is the UTF-8 byte count, which is what is then written.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        servers.add(server);
        // No trailing slash; callers append paths such as "/song.ogg" or "/;stream".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes the screen's list one track, through the manager's PLAYLIST_LOADED broadcast. */
    private void useTrack(String uri, String type)
    {
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.path = "Audio554540/test";
        // One-element arrays hold the single track's uri, title, description and type ("file" or
        // "stream").
        builder.setTracks(new String[] { uri }, new String[] { "My track" }, new String[] { "About it" }, new String[] { type });
        Audio554540_PlaylistManager.setCurrentPlaylist(builder.build());
        // Setting the playlist alone does not change the list; the broadcast makes the screen
        // reload it, and pump runs that receiver before the test continues.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        TestHost.pump();
    }

    /** Chooses Track info on the track at position; returns the progress dialog it shows. */
    private ProgressDialog askTrackInfo(int position)
    {
        // The item's id carries the row position and its group is 6, which is how this test
        // reaches Track info through onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        progressId = shadowOf(activity).getLastShownDialogId();
        return (ProgressDialog)progress;
    }

    /** The screen has removed its progress dialog (Robolectric's removeDialog does not dismiss it). */
    private boolean progressRemoved()
    {
        return shadowOf(activity).getDialogById(progressId) == null;
    }

    /** Waits until the progress dialog has given way to the info dialog. */
    private Dialog infoDialog(ProgressDialog progress)
    {
        // Waits up to 10000 ms for a newer dialog, then checks that the progress dialog was
        // removed rather than left behind.
        assertTrue(TestHost.pumpUntil(() -> ShadowDialog.getLatestDialog() != progress, 10000));
        assertTrue(progressRemoved());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of a field, or null when the field is hidden. */
    private static String field(Dialog dialog, int id)
    {
        TextView view = (TextView)dialog.findViewById(id);
        // Null means the field is not VISIBLE, so assertNull checks that the screen hid it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTitleAndDescription()
    {
        // The screen opens a new descriptor of the asset; every descriptor is the same source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // A title must be registered for the dialog to appear (compare
        // fileWithoutTitleClosesTheProgressDialog), but the dialog shows the playlist's title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
        Dialog dialog = infoDialog(askTrackInfo(0));
        assertEquals("Track 1", field(dialog, R.id.title_text));
        assertEquals("First bundled track", field(dialog, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsItsTitleAndDescription() throws IOException
    {
        // The server gives a reachable base URL only; metadata is keyed by this exact uri.
        String uri = server(null, false) + "/song.ogg";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote song");
        useTrack(uri, "file");
        Dialog dialog = infoDialog(askTrackInfo(0));
        assertEquals("My track", field(dialog, R.id.title_text));
        assertEquals("About it", field(dialog, R.id.description_text));
    }

    @Test
    public void fileWithoutTitleClosesTheProgressDialog() throws IOException
    {
        // No metadata is registered for this uri, so no title is found.
        useTrack(server(null, false) + "/untitled.ogg", "file");
        ProgressDialog progress = askTrackInfo(0);
        assertTrue(TestHost.pumpUntil(this::progressRemoved, 10000));
        // The progress dialog is still the latest, so no info dialog was shown.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws IOException
    {
        // As the assertions show, fields one and five fill the current-listeners line (5, 4),
        // field two is the online flag, three the peak (9), four the maximum (100), six the
        // bitrate (128). Everything after the sixth comma, commas included, is the song title.
        useTrack(server("<html><body>5,1,9,100,4,128,Band - Song, Live</body></html>", false) + "/;stream", "stream");
        Dialog dialog = infoDialog(askTrackInfo(0));
        String eol = System.getProperty("line.separator");
        // The song title follows the track title after two line separators.
        assertEquals("My track" + eol + eol + "Band - Song, Live", field(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + eol
            + activity.getString(R.string.metadata_current_listeners, 5, 4) + eol
            + activity.getString(R.string.metadata_peak_listeners, 9) + eol
            + activity.getString(R.string.metadata_max_listeners, 100) + eol
            + activity.getString(R.string.metadata_bitrate, 128), field(dialog, R.id.shoutcast_text));
        assertEquals("About it", field(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageShowsTitleAndDescription() throws IOException
    {
        // Nothing is served at /7.html, so the status field is hidden while the title and
        // description still show.
        useTrack(server(null, false) + "/;stream", "stream");
        Dialog dialog = infoDialog(askTrackInfo(0));
        assertEquals("My track", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("About it", field(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws IOException
    {
        // wait=true keeps the status response blocked, so the task is still running when it is
        // cancelled.
        useTrack(server("<body>5,1,9,100,4,128,Song</body>", true) + "/;stream", "stream");
        ProgressDialog progress = askTrackInfo(0);
        // The task is kept in a local so it can still be checked after cancelling.
        TrackInfoTask task = activity.pendingTask;
        // Cancelling fires the dialog's cancel handling; the pump runs it.
        progress.cancel();
        TestHost.pump();
        assertTrue(task.isCancelled());
        assertTrue(progressRemoved());
        // Releasing the response lets the cancelled task reach FINISHED; the progress dialog
        // staying latest shows that no info dialog followed.
        release.countDown();
        assertTrue(TestHost.pumpUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED, 10000));
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusPageParsing()
    {
        // Traced: field two 0 sets online to 0, field three 3 sets peakListeners, and "A, B" keeps
        // its comma as the song title.
        StreamInfo info = ShoutcastInfoTask.parse("<HTML><BODY>0,0,3,50,2,64,A, B</BODY></HTML>");
        assertEquals(0, info.online);
        assertEquals(3, info.peakListeners);
        assertEquals("A, B", info.getSongTitle());
        // Six numbers with nothing after the sixth comma give an empty title, not null.
        assertEquals("", ShoutcastInfoTask.parse("<body>1,1,1,1,1,1,</body>").getSongTitle());
        // Null results cover fewer than six numbers, a non-numeric field, and text with no body
        // tag.
        assertNull(ShoutcastInfoTask.parse("<body>5,1,9,100</body>"));
        assertNull(ShoutcastInfoTask.parse("<body>five,1,9,100,4,128,Song</body>"));
        assertNull(ShoutcastInfoTask.parse("5,1,9,100,4,128,Song"));
    }
}
