/*
 * Drives AudioService the way a user would, through row taps, button clicks, menu items,
 * completion callbacks and direct onStartCommand intents. After each action the main looper is
 * pumped so the screen and the service settle before views and service state are checked. The
 * create listener keeps the latest MediaPlayer in player, so tests can check that a resume reuses
 * the same player and can fire its completion. Cases cover pause and resume, seeking, repeat and
 * shuffle at the end of a track, streamed versus cached remote tracks, loading a playlist through
 * a PendingIntent, and playback going on after the screen stops.
 */
package com.cynelor.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Playback through the screen and the real AudioService, on Robolectric's MediaPlayer (every
 * source lasts 10 s and is prepared at once).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private Application app;
    private AudioService service;
    private Audio554540 activity;
    /**
     * Latest MediaPlayer created by Robolectric. It is replaced on every creation, so assertSame
     * against an earlier value shows that no new player was made.
     */
    private MediaPlayer player;

    @Before
    public void setUp()
    {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        service = TestHost.service(AudioService.class);
        // Set before any screen starts so the first player is caught too.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    private void tap(int row)
    {
        // The row has to be laid out already, or findViewHolderForAdapterPosition returns null.
        // The click reaches TrackHolder.onClick.
        activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        TestHost.pump();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        TestHost.pump();
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void endOfTrack()
    {
        // Fires the completion listener as if the 10 s source had played to its end.
        shadowOf(player).invokeCompletionListener();
        TestHost.pump();
    }

    private void send(String action, int index)
    {
        // Calls onStartCommand directly with flags 0 and start id 1, without going through
        // startService.
        service.onStartCommand(new Intent(action).putExtra("com.cynelor.lagugeishaoffline.extra.TRACK_INDEX", index), 0, 1);
        TestHost.pump();
    }

    @Test
    public void tapPlaysTrackAndBarShowsIt()
    {
        activity = TestHost.startScreen();
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        // Robolectric's 10 s duration shows as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void pauseShowsPlayAndBlinksThenPlayResumes()
    {
        activity = TestHost.startScreen();
        tap(0);
        MediaPlayer playing = player;
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Half a second on the main looper while paused is expected to hide the current time as
        // part of its blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming must keep the paused player instead of creating a new one.
        assertSame(playing, player);
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void playAfterPauseAndLeavingTheScreenGoesOnFromThere()
    {
        // Built through the controller, not TestHost, so the test can later pause, stop, restart
        // and resume the same activity.
        ActivityController<Audio554540> screen = Robolectric.buildActivity(Audio554540.class).setup();
        activity = screen.get();
        // Waits for a non-empty playlist in the service before choosing a track by method call.
        TestHost.pumpUntil(() -> service.getPlaylist() != null && service.getPlaylist().size() > 0, 10000);
        activity.onTrackClick(1);
        TestHost.pump();
        MediaPlayer playing = player;
        service.seekTo(4000);
        click(R.id.pause);
        int paused = service.getCurrentPosition();
        screen.pause().stop();
        screen.restart().resume();
        TestHost.pump();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertSame(playing, player);
        // The position must not fall back after the screen returns, so playback goes on from where
        // it was paused.
        assertTrue(service.getCurrentPosition() >= paused);
    }

    @Test
    public void nextAndPreviousChangeTrack()
    {
        activity = TestHost.startScreen();
        tap(0);
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("Track 2", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekBarDragMovesPosition()
    {
        activity = TestHost.startScreen();
        tap(0);
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // Called as a user drag (fromUser true) to 4000 ms. Both the service position and the 0:04
        // label have to follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        TestHost.pump();
        assertEquals(4000, service.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void stopMenuStopsAndLeavesForeground()
    {
        activity = TestHost.startScreen();
        tap(0);
        assertEquals("Track 1", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        shadowOf(activity).clickMenuItem(R.id.stop);
        TestHost.pump();
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its duration.
        assertEquals(-1, service.getDuration());
        assertTrue(shown(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrackFollowsRepeatMode()
    {
        activity = TestHost.startScreen();
        tap(1);
        // With the initial repeat setting, the end of track 2 moves to track 3, and the end of the
        // last track stops playback.
        endOfTrack();
        assertEquals("Track 3", text(R.id.track_title));
        endOfTrack();
        assertTrue(service.isStopped());
        // After one click on the repeat indicator, track 2 plays again when it ends.
        click(R.id.indicator_repeat);
        tap(1);
        endOfTrack();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        // After a second click, the end of the last track wraps to track 1.
        click(R.id.indicator_repeat);
        tap(2);
        endOfTrack();
        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void endOfTrackFollowsShuffleOrder()
    {
        activity = TestHost.startScreen();
        click(R.id.indicator_shuffle);
        // shuffleOrder lists indices in play order. Tapping its first entry and ending that track
        // must move to its second entry.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(0));
        endOfTrack();
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(order.get(1)).title, text(R.id.track_title));
    }

    @Test
    public void trackThatCannotBeOpenedPutsErrorInTitle()
    {
        // Every file-descriptor source maps to the data source "asset", which is set to throw
        // IOException, so a track opened that way fails.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("unreadable"));
        activity = TestHost.startScreen();
        tap(0);
        assertTrue(service.isStopped());
        // The failure stops playback and shows an error with the track's title in the bar.
        assertEquals("Unable to play Track 1", text(R.id.track_title));
    }

    @Test
    public void remoteTrackIsStreamedUnlessCached()
    {
        String streamed = "http://localhost/a.ogg";
        String cached = "http://localhost/b.ogg";
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(cached, "b.ogg");
        map.setDownloaded(cached, true);
        // The registered map marks b.ogg as downloaded. a.ogg is not in it, so a.ogg streams from
        // its URL while b.ogg plays from the map's path.
        AudioCacheService.registerMap("audio_cache.dat", map);
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Remote/list";
        builder.setTracks(new String[] { streamed, cached }, new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "file", "file" });
        service.setPlaylist(builder.build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(streamed), shadowOf(player).getDataSource());
        send(service.getPlayAction(), 1);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(map.getPath(cached)), shadowOf(player).getDataSource());
        assertTrue(service.isPlaying());
        // Unregisters the map so later tests do not see it.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlays()
    {
        activity = TestHost.startScreen();
        TestHost.pumpUntil(() -> Audio554540_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 10000);
        String id = service.getPlaylist().id;
        // With the service's playlist cleared, the play intent carries the playlist id and a
        // PendingIntent that loads the saved file. The service has to load that playlist before it
        // can play index 2.
        service.setPlaylist(null);
        Intent load = Audio554540_PlaylistManager.createLoadIntent(app, "Audio554540_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction())
            .putExtra("com.cynelor.lagugeishaoffline.extra.TRACK_INDEX", 2)
            .putExtra("com.cynelor.lagugeishaoffline.extra.PLAYLIST_ID", id)
            .putExtra("com.cynelor.lagugeishaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertTrue(TestHost.pumpUntil(service::isPlaying, 10000));
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Track 3", service.getNowPlayingText());
    }

    @Test
    public void playOfAPlaylistBeingExpandedPlaysFromTheExpandedList()
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio554540/playlist_997513_636870_554540";
        builder.origin = Playlist.Builder.Origin.RESOURCES;
        builder.type = Playlist.Type.AUTOMATIC;
        builder.ownerClassName = Audio554540.class.getName();
        // A playlist with no tracks yet, from resources and of automatic type. Play of index 2 is
        // sent before the expand request fills in tracks from the array resources, so the play has
        // to wait for the expanded list.
        Playlist withoutTracks = builder.build();
        Audio554540_PlaylistManager.setCurrentPlaylist(withoutTracks);
        service.onStartCommand(new Intent(service.getPlayAction())
            .putExtra("com.cynelor.lagugeishaoffline.extra.TRACK_INDEX", 2)
            .putExtra("com.cynelor.lagugeishaoffline.extra.PLAYLIST_ID", withoutTracks.id), 0, 1);
        app.startService(new Intent(Audio554540_PlaylistManager.ACTION_EXPAND, null, app, Audio554540_PlaylistManager.class)
            .putExtra(Audio554540_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio554540_track_files)
            .putExtra(Audio554540_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio554540_track_titles)
            .putExtra(Audio554540_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio554540_track_descriptions)
            .putExtra(Audio554540_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio554540_track_types));
        assertTrue(TestHost.pumpUntil(service::isPlaying, 10000));
        assertEquals("Track 3", service.getNowPlayingText());
    }

    @Test
    public void playbackGoesOnAfterScreenStopsWithNotification()
    {
        ActivityController<Audio554540> screen = Robolectric.buildActivity(Audio554540.class).setup();
        TestHost.pumpUntil(() -> service.getPlaylist() != null && service.getPlaylist().size() > 0, 10000);
        screen.get().onTrackClick(0);
        TestHost.pump();
        // The screen stops after playback starts. The end of track 1 must still move on to track 2
        // without it.
        screen.pause().stop();
        TestHost.pump();
        endOfTrack();
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 2", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio554540.class.getName(), open.getComponent().getClassName());
        // The foreground notification names the new track, and its content intent opens the screen
        // with fromNotification set to true.
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack()
    {
        // AutoPlayTrack 2 in the launch intent plays the third track without a tap.
        activity = TestHost.startScreen(new Intent(app, Audio554540.class).putExtra("AutoPlayTrack", 2));
        assertTrue(TestHost.pumpUntil(service::isPlaying, 10000));
        assertEquals("Track 3", text(R.id.track_title));
    }
}
