/*
 * Plays a playlist's tracks with one MediaPlayer at a time: onStartCommand turns PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS intents into play, pause and stop, and play either resumes the paused
 * player or loads a new one, which prepares asynchronously and starts in onPrepared. Remote tracks
 * play from the offline cache when AudioCacheService's map marks them stored and stream otherwise;
 * bundled tracks open from assets. setState keeps the foreground notification and broadcasts each
 * state. The static instance lets the playlist manager hand over the playlist that a PLAY for
 * another id is waiting for.
 */
package com.cynelor.lagugeishaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of its playlist with a MediaPlayer, driven by the actions below, and reports
 * every change to the screen through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from load until onPrepared; Paused is only reached from Playing through
     * PAUSE.
     */
    public enum State
    {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.cynelor.lagugeishaoffline.audio.action.";
    private static final String BROADCAST_PREFIX = "com.cynelor.lagugeishaoffline.broadcast.";
    private static final String EXTRA_PREFIX = "com.cynelor.lagugeishaoffline.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist manager's static calls, which come from its worker
     * thread.
     */
    private static volatile AudioService instance;

    /**
     * Where the next restarted track begins, in milliseconds.
     */
    public int startPosition = 0;
    /**
     * Bound to the looper of the thread that constructs the service, its main thread, so
     * handOver's runnable touches the pending fields and playlist there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next release, so getDuration, getCurrentPosition and
     * seekTo never query a player that isn't prepared.
     */
    private boolean trackLoaded;
    private boolean streaming;
    private boolean resumePlayback = true;
    /**
     * Kept from the last PLAY that carried PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType = 0;
    // A PLAY for another playlist waits here until the manager hands that playlist over.
    private String pendingPlaylistId;
    /**
     * The index taken with pendingPlaylistId; handOver passes it to play, which ignores it if the
     * loaded playlist has no such index.
     */
    private int pendingTrackIndex = -1;

    /**
     * Both a finished load and an expansion of a playlist end in the same hand-over.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Runs on the manager's thread, so the check and the switch are posted to the service's
     * handler; a playlist whose id isn't the pending one is ignored, e.g. when a newer PLAY
     * replaced pendingPlaylistId before this load finished.
     */
    private static void handOver(final Playlist loadedPlaylist)
    {
        // Read once into a local, because onDestroy may clear the field meanwhile.
        final AudioService service = instance;
        if (service != null && loadedPlaylist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (loadedPlaylist.id != null && loadedPlaylist.id.equals(service.pendingPlaylistId))
                    {
                        // Cleared first, so a second hand-over of the same playlist no longer
                        // matches and doesn't restart playback.
                        service.pendingPlaylistId = null;
                        service.playlist = loadedPlaylist;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Published for the static hand-over calls; cleared in onDestroy.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (getPlayAction().equals(action))
        {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY with no PLAYLIST_ID, or with the id of the list already held, plays from that
            // list at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // Another playlist: have the manager load it, then play in handOver.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent the request just waits in the pending fields until a
                // matching hand-over arrives.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException ex)
                    {
                        // The load can't start, so the request is dropped; pendingTrackIndex stays
                        // but is only read together with a matching id.
                        pendingPlaylistId = null;
                    }
                }
            }
            else
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            // PAUSE in any other state, e.g. while Preparing, is ignored.
            if (state == State.Playing)
            {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (playlist != null && getNextAction().equals(action))
        {
            // At the end of the list with repeat off there is no next track, and nothing changes.
            if (playlist.next(Playlist.Trigger.MANUAL))
            {
                // next has already moved the playlist's current index; play reads it back.
                play(playlist.getCurrentIndex());
            }
        }
        else if (playlist != null && getPreviousAction().equals(action))
        {
            // previous moves the index the same way; when it returns false nothing changes.
            if (playlist.previous())
            {
                play(playlist.getCurrentIndex());
            }
        }
        // A service killed by the system is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Releasing here also drops a player that is still preparing.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /**
     * Resumes the paused track when it is the one asked for and resumePlayback is set; otherwise
     * the track starts again. resumePlayback is set again after every PLAY.
     */
    private void play(int index)
    {
        // When isValidIndex refuses the index (TRACK_INDEX defaults to -1 when absent), nothing
        // changes, not even resumePlayback.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // E.g. paused on track 3, a PLAY for index 3 resumes at the paused position, while index
        // 4, or a PLAY after setResumePlayback(false), reloads; another index with the same uri
        // counts as the same track.
        boolean resume = resumePlayback && state == State.Paused && AudioItem.isSame(item, currentItem);
        resumePlayback = true;
        playlist.setCurrentIndex(index);
        if (resume)
        {
            player.start();
            setState(State.Playing);
        }
        else
        {
            load(item);
        }
    }

    private void load(AudioItem item)
    {
        // The old player is released before the new one exists, so at most one MediaPlayer is
        // held.
        releasePlayer();
        currentItem = item;
        // Reset because bundled tracks never stream; the remote branch sets it again.
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        // Title and track change are announced at Preparing, before any data source is set, so a
        // track that fails still had its title shown.
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        try
        {
            if (item.isRemote())
            {
                // A downloaded copy is played from the offline cache; otherwise the track is
                // streamed from its address.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
                // A stored uri plays from the cache path of its file name; with no map registered
                // under audio_cache.dat every remote track streams.
                streaming = (cacheMap == null || !cacheMap.isStored(item.uri));
                player.setDataSource(streaming ? item.uri : cacheMap.getPath(item.uri));
            }
            else
            {
                // Bundled tracks are looked up under the playlist's asset folder.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            // Preparation completes later and ends in onPrepared or onError.
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException ex)
        {
            // A bad source fails at once, with the same stop and ERROR broadcast as a player
            // error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        trackLoaded = true;
        // startPosition is not reset here, so it applies to each track prepared while it stays
        // above zero.
        if (startPosition > 0)
        {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The playlist decides by its repeat mode: the same track, the next, the first again, or
        // none at the end of the list.
        if (playlist.next(Playlist.Trigger.COMPLETION))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        return true;
    }

    /**
     * Stopped is sent before the error, because the screen clears its title on Stopped.
     */
    private void fail()
    {
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    private void stop()
    {
        // The player goes first, so whoever reacts to Stopped finds isTrackLoaded false and
        // positions of -1.
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so the flag never outlives a release.
        trackLoaded = false;
    }

    /**
     * The service is in the foreground, with its notification, from Playing until Stopped.
     */
    private void setState(State newState)
    {
        state = newState;
        if (newState == State.Playing)
        {
            Intent intent = new Intent(this, Audio554540.class);
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its
            // extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(getNowPlayingText()).setContentIntent(contentIntent).setOngoing(true).setShowWhen(false).build();
            // Called again on each Playing, which replaces the notification and its text with the
            // current title.
            startForeground(NOTIFICATION_ID, notification);
        }
        else if (newState == State.Stopped)
        {
            stopForeground(true);
        }
        // Every call is broadcast, even a repeat of the same state.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()).putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position)
    {
        if (trackLoaded)
        {
            player.seekTo(position);
            // Sent only after a real seek, so the screen's position follows the player.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public State getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    public boolean isTrackLoaded()
    {
        return trackLoaded;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return (currentItem == null) ? "" : currentItem.title;
    }

    public int getDuration()
    {
        // -1, here and in getCurrentPosition, means no prepared track.
        return trackLoaded ? player.getDuration() : -1;
    }

    public int getCurrentPosition()
    {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback)
    {
        this.resumePlayback = resumePlayback;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist the defaults OFF and SEQUENTIAL are reported and setRepeatMode changes
        // nothing.
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.Mode getPlaylistMode()
    {
        return (playlist == null) ? Playlist.Mode.SEQUENTIAL : playlist.mode;
    }

    /**
     * onStartCommand compares the incoming action with these same strings, all built on
     * ACTION_PREFIX.
     */
    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }
}
