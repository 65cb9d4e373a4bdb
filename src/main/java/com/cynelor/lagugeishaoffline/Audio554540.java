/*
 * Runs a music player screen that lists a playlist, binds to the playback and cache services, and
 * keeps the on-screen controls in step with them. Commands go to the services as started intents.
 * State, position, title and error updates come back as local broadcasts to AudioServiceReceiver,
 * and playlist load, expand and save results come back to PlaylistManagerReceiver. Bindings and
 * receivers live from onStart to onStop, and cached views are dropped in onStop. The playlist
 * field is shared with the list adapter, the playback service and CacheSyncTask, and
 * isPlaylistActive gates most calls that act on the service.
 */
package com.cynelor.lagugeishaoffline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio554540 extends AndromoActivity implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackContextMenuListener
{
    private static boolean enabled = true;

    /**
     * One helper shared by all instances of this screen; isParentReachable asks it whether a
     * parent screen can be navigated to.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    /**
     * Mirrors the playback service's local broadcasts onto the controls. It is registered in
     * onStart with a filter for five actions and unregistered in onStop, so it never sees
     * broadcasts sent while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When the service is unbound or is playing a playlist other than this screen's, every
            // broadcast is dropped, so another screen's playback never changes these controls.
            if (!Audio554540.this.isPlaylistActive())
            {
                return;
            }
            if ("com.cynelor.lagugeishaoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.cynelor.lagugeishaoffline.extra.STATE");
                intent.getIntExtra("com.cynelor.lagugeishaoffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not an
                // AudioService.State, and NullPointerException when the extra is missing, so
                // senders must always include a valid state name.
                AudioService.State resolvedState = AudioService.State.valueOf(state);
                switch (resolvedState)
                {
                    // A new track is loading. The title is taken from the service, the pause
                    // button is shown, any paused-time blinking stops, and the position display
                    // restarts at zero.
                    case Preparing:
                        if (Audio554540.this.audioService != null)
                        {
                            Audio554540.this.setTrackTitle(Audio554540.this.audioService.getNowPlayingText());
                        }
                        Audio554540.this.updatePlayPauseButtons(true);
                        Audio554540.this.stopBlinking();
                        if (Audio554540.this.seekBar != null)
                        {
                            Audio554540.this.seekBar.setProgress(0);
                        }
                        Audio554540.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (Audio554540.this.seekBar == null)
                        {
                            Audio554540.this.seekBar = Audio554540.this.findViewById(R.id.seekbar);
                        }
                        if (Audio554540.this.seekBar != null)
                        {
                            Audio554540.this.seekBar.setProgress(0);
                        }
                        Audio554540.this.setCurrentTime("0:00");
                        Audio554540.this.updatePlayPauseButtons(false);
                        Audio554540.this.stopBlinking();
                        // The title is blanked unless it already reads the no-track text; that
                        // text is left in place so it is not replaced by an empty line.
                        if (Audio554540.this.statusText != null && !Audio554540.this.statusText.equals(Audio554540.this.getString(R.string.no_track)))
                        {
                            Audio554540.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi reloads duration, position and title from the service and
                        // schedules the once-a-second progress updater.
                        Audio554540.this.updatePlayerUi();
                        Audio554540.this.updatePlayPauseButtons(true);
                        Audio554540.this.stopBlinking();
                        break;
                    case Paused:
                        // While paused, the current-time text flashes through the blinker until a
                        // later state calls stopBlinking.
                        Audio554540.this.updatePlayPauseButtons(false);
                        Audio554540.this.startBlinking();
                        break;
                }
                // Every state change redraws all rows of the list, not only the row of the current
                // track.
                RecyclerView.Adapter adapter = Audio554540.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cynelor.lagugeishaoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra uses the same unit as the seek bar, whose maximum
                // updatePlayerUi sets from the service's duration; TimeFormat turns it into the
                // shown text.
                if (Audio554540.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.cynelor.lagugeishaoffline.extra.SEEK_POSITION", 0);
                    Audio554540.this.seekBar.setProgress(seekPosition);
                    Audio554540.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.cynelor.lagugeishaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.cynelor.lagugeishaoffline.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the service is stopped and the title does not
                // read the no-track text, matching the Stopped handling above. A missing or empty
                // text is replaced by the no-track text.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (Audio554540.this.audioService != null && Audio554540.this.audioService.getState() == AudioService.State.Stopped
                        && Audio554540.this.statusText != null && !Audio554540.this.statusText.equals(Audio554540.this.getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = Audio554540.this.getString(R.string.no_track);
                }
                Audio554540.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.cynelor.lagugeishaoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cynelor.lagugeishaoffline.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title as it is.
                String error = intent.getStringExtra("com.cynelor.lagugeishaoffline.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    Audio554540.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-sound service's success and error actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cynelor.lagugeishaoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cynelor.lagugeishaoffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the outcome of the load, expand and save requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to the playlist manager service. The playlist itself is not in the
     * intent; it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needUpdate is worked out before this.playlist is replaced. The service is
                // repointed later only when it holds no playlist or was on the same playlist as
                // this screen; a service playing some other playlist is left alone.
                boolean needUpdate = (Audio554540.this.audioService != null && (Audio554540.this.audioService.getPlaylist() == null || Audio554540.this.audioService.getPlaylist().isSame(Audio554540.this.playlist)));
                // Repeat and shuffle come from preferences and overwrite whatever the loaded
                // playlist carried, so the user's choice survives a reload.
                Playlist.RepeatMode repeatMode = Audio554540.this.getRepeatMode();
                Playlist.Mode playlistMode = Audio554540.this.getShuffleMode();
                Playlist loadedPlaylist = Audio554540_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio554540.this.playlist = loadedPlaylist;
                    Audio554540.this.playlist.repeatMode = repeatMode;
                    Audio554540.this.playlist.mode = playlistMode;
                    // Keeps the service's current track selected in the new copy and hands the
                    // copy to the service when the two playlists match.
                    Audio554540.this.syncWithServicePlaylist(Audio554540.this.playlist);
                    Audio554540.this.refreshAdapter();
                    Audio554540.this.updateShuffleIndicator(Audio554540.this.getShuffleMode());
                    Audio554540.this.updateRepeatIndicator(Audio554540.this.getRepeatMode());
                    // The loaded playlist is written back at once; savePlaylist also makes it the
                    // manager's current playlist.
                    Audio554540.this.savePlaylist();
                    if (needUpdate)
                    {
                        Audio554540.this.audioService.setPlaylist(Audio554540.this.playlist);
                        Audio554540.this.audioService.startPosition = 0;
                    }
                    Audio554540.this.updatePlayerUi();
                    // updatePlayerUi does not start blinking, so a service already paused on this
                    // playlist needs it started here.
                    if (Audio554540.this.audioService != null && Audio554540.this.isPlaylistActive() && Audio554540.this.audioService.getState() == AudioService.State.Paused)
                    {
                        Audio554540.this.startBlinking();
                    }
                }
            }
            else if ("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the playlist is rebuilt from the track resources;
                // the result returns later as PLAYLIST_EXPANDED.
                Audio554540.this.expandPlaylist();
            }
            else if ("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except that nothing is saved here, because expandPlaylist
                // asked the manager to save after expanding.
                boolean needUpdate = (Audio554540.this.audioService != null && (Audio554540.this.audioService.getPlaylist() == null || Audio554540.this.audioService.getPlaylist().isSame(Audio554540.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio554540.this.getRepeatMode();
                Playlist.Mode playlistMode = Audio554540.this.getShuffleMode();
                Playlist loadedPlaylist = Audio554540_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio554540.this.playlist = loadedPlaylist;
                    Audio554540.this.playlist.repeatMode = repeatMode;
                    Audio554540.this.playlist.mode = playlistMode;
                    Audio554540.this.syncWithServicePlaylist(Audio554540.this.playlist);
                    Audio554540.this.refreshAdapter();
                    Audio554540.this.updateShuffleIndicator(Audio554540.this.getShuffleMode());
                    Audio554540.this.updateRepeatIndicator(Audio554540.this.getRepeatMode());
                    if (needUpdate)
                    {
                        Audio554540.this.audioService.setPlaylist(Audio554540.this.playlist);
                        Audio554540.this.audioService.startPosition = 0;
                    }
                }
                // The refresh spinner is collapsed even when the manager returned no playlist.
                Audio554540.this.hideRefreshItem();
            }
            else if ("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws when the status extra is not a PlaylistStatus name; a missing
                    // extra skips the switch entirely.
                    PlaylistStatus resolvedStatus = PlaylistStatus.valueOf(status);
                    switch (resolvedStatus)
                    {
                        // Save and load errors leave the screen unchanged; only an expand error
                        // has a spinner to stop, the one expandPlaylist started.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio554540.this.hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles each track's cache record with the files on external storage and with what the
     * playback service is doing, off the main thread, and reports whether any record changed. It
     * reads the activity's fields directly, so activity must be set before execute. onStop cancels
     * it, and both loops check isCancelled before each track.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheServiceConnection right after construction and before execute.
         */
        Audio554540 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever a cache record is rewritten; onPostExecute redraws the list only when
            // it is true.
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                String mediaState = Environment.getExternalStorageState();
                // A file counts as present only when external storage is mounted, read-write or
                // read-only; otherwise every file check below fails and merged records lose their
                // flag.
                boolean mediaReadable = Environment.MEDIA_MOUNTED.equals(mediaState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
                // Queued downloads are handed back to the cache service only when StorageUtils
                // reports that downloading is allowed.
                boolean cacheEnabled = StorageUtils.canDownload();
                if (this.activity.audioService != null)
                {
                    // The service's current item is only meaningful when it is playing this same
                    // playlist; otherwise AudioItem.empty() is used, and the status checks below
                    // treat every track as not current.
                    boolean activePlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    // The size is read once; the loop also ends as soon as the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        // URIs are compared after normalizeUri and ignoring case, so two spellings
                        // that normalize alike both count as the current track. A null URI on
                        // either side means not current.
                        boolean isCurrent = currentItem != null && item.uri != null && currentItem.uri != null
                            && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        if (this.activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A merged record whose file is missing, or whose storage cannot be
                            // read, has its merged flag cleared.
                            if (cacheItem.merged)
                            {
                                boolean fileOk = mediaReadable && this.activity.audioCacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                if (!fileOk)
                                {
                                    this.activity.audioCacheService.setMergeFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // A downloaded record that is not yet merged is marked merged if
                                // its file exists, or reset to NONE if it does not; either outcome
                                // counts as a change.
                                boolean fileOk = mediaReadable && this.activity.audioCacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                if (fileOk)
                                {
                                    this.activity.audioCacheService.setMergeFlag(uri, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            // A queued record is re-queued only for downloadable tracks that are
                            // not live streams, the same test the context menu uses before
                            // offering downloads.
                            CacheItem.Status status = cacheItem.status;
                            if (cacheEnabled && status == CacheItem.Status.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    this.activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                            {
                                // A record still marked playing or streaming is set to STOPPED
                                // unless it is the track the service is currently on in this
                                // playlist.
                                boolean shouldStop = !activePlaylist || !isCurrent;
                                if (shouldStop)
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // This runs whether or not hasItem found a record, and overwrites the
                        // current track's status with the service's live state; a stopped service
                        // leaves it untouched.
                        if (activePlaylist && isCurrent)
                        {
                            if (this.activity.audioService.isPlaying())
                            {
                                // Streamed playback is recorded as STREAMING, local playback as
                                // PLAYING.
                                if (this.activity.audioService.isStreaming())
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // audioService == null
                    int itemCount = this.activity.playlist.size();
                    // Without the playback service only the file checks run. Merged records whose
                    // files exist, and records that are neither merged nor downloaded, reach
                    // continue and do not count as changes.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (this.activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.merged)
                            {
                                boolean fileOk = mediaReadable && this.activity.audioCacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                if (!fileOk)
                                {
                                    this.activity.audioCacheService.setMergeFlag(uri, false);
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                boolean fileOk = mediaReadable && this.activity.audioCacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                if (fileOk)
                                {
                                    this.activity.audioCacheService.setMergeFlag(uri, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                            // Reached only after a merge flag or status was rewritten in one of
                            // the two branches above.
                            changed = true;
                        }
                    }
                }
            }
            // The flag is boxed so onPostExecute can read it back from the untyped task result.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread. A cancelled task, an unchanged cache or a missing list
            // skips the redraw.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * set-as-sound request waiting on that permission.
     */
    static int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog: DLG_TRACK_INFO shows the collected track details,
     * DLG_GETTING_TRACK_INFO shows a spinner while they are fetched.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * File name sent with every load, expand and save request to the playlist manager, and with
     * the reload intent built for download-and-play.
     */
    private static final String PLAYLIST_FILE = "Audio554540_playlist.json";
    /**
     * Preference keys under which setRepeatMode and setShuffleMode store enum names, read back by
     * getRepeatMode and getShuffleMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The playlist this screen shows. It may be replaced by a loaded or expanded copy, or by the
     * service's own instance when both are the same playlist, so other code should read it afresh
     * each time.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, compared
     * with the no-track text in several places, and saved across recreation.
     */
    private String statusText;
    /**
     * Position of this class in the activity class list, found by resolveActivityIndex and used
     * for the screen title in share text; -1 when not listed.
     */
    int activityIndex = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request waiting
     * on a permission, or -1 when none is waiting.
     */
    private int pendingPermissionType = -1;
    /**
     * Track position of that waiting request, or -1.
     */
    private int pendingPermissionTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only when needRefreshAction is set; its action view is expanded
     * while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu expands the
     * refresh action once it has been created.
     */
    private boolean progressWhenReady;
    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * True while the track-info dialog is open; its OK button and cancel clear it, and it is saved
     * so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track-info dialog, filled by showTrackInfo and saved across recreation;
     * onPrepareDialog reads these fields rather than the track.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and restored
     * when the dialog is prepared again.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Icon tint colours; both start at the same fixed value and are replaced by applyThemeColors
     * in onCreate and again when the toolbar swatch arrives.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * Background colour of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Track whose info is being fetched; cleared when a result arrives or the spinner is
     * cancelled, and kept in the saved state.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled by the spinner's cancel and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared by hasNewHtml; a live stream with this URI skips the fetch and shows its own
     * details. Restored from the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Playback service, set when the connection is made; many paths check it for null before
     * sending commands.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between connect and disconnect; serviceBindRequested stays true from
     * bindService until onStop so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Cache service, set when its connection is made.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again on connect; onStop unbinds only
     * when it is true.
     */
    private boolean cacheServiceBound;
    private CacheCallbacks cacheBinding;
    /**
     * Current cache reconciliation task, started on each cache-service connect and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cached control views; the seek bar is looked up again in updatePlayerUi, and the seek bar
     * and title are dropped in onStop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Switches for the context-menu entries and the share action; all start enabled. The ringtone
     * entry also needs telephony.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Flipped by the blinker task to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Asks the shared navigation helper, with the key "material", whether a parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Class names of the app's activities; resolveActivityIndex searches the same array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio554540_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Receives a colour sampled for the toolbar. -1 means no colour, so the controls background
     * stays as it was, while the text colour is always applied; a text colour of -1 makes
     * applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int textColor)
    {
        if (rgbColor != -1)
        {
            toolbarColor = rgbColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Layout the base class sets as content while setting up the screen.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, reads any autoplay request, and then
     * either loads or expands the playlist through the manager service or builds it straight from
     * resources.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The broadcast manager must exist before onStart registers receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio554540_activity_title);
        // The music controls come from a ViewStub. setInflatedId(NO_ID) makes the inflated root
        // keep the id from its own layout instead of the stub's inflated id.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and cached; updatePlayPauseButtons uses and fills the same
        // cache.
        if (this.playButton == null)
        {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            // Every control button routes to onClick, which tells them apart by view id.
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // A fixed size lets RecyclerView skip re-measuring itself when item contents change; the
        // vertical layout manager is kept for scrolling and saving the position.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // activityIndex stays -1 when this class is not in the resource list.
        if (this.activityIndex == -1)
        {
            this.activityIndex = resolveActivityIndex();
        }
        boolean restoredShowingInfo = false;
        // Reads the keys written by onSaveInstanceState; a key name changed in one method must be
        // changed in the other.
        if (bundle != null)
        {
            restoredShowingInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredShowingInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                // A restored pending info fetch is treated like an open info dialog when choosing
                // the load age below.
                restoredShowingInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The restored title is put back on screen at once.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            // Restores the request to show the refresh spinner once the menu exists.
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            // A track index passed in the launch intent, played once the service is bound and the
            // playlist is ready; -1 means none.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the playlist manager is not already busy for this screen, the playlist is either
        // loaded from its saved file or built straight from the resource arrays.
        if (!Audio554540_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // One day, passed to the manager as MAX_AGE_MILLISECS.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // While track info is open or being fetched, the manager gets a maximum age of 0
                // instead of one day.
                if (this.showingTrackInfo || restoredShowingInfo)
                {
                    maxAge = 0;
                }
                // The result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
                // triggers expandPlaylist.
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four track resource
                // arrays, with shuffle and repeat taken from preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio554540/playlist_997513_636870_554540";
                builder.origin = Playlist.Builder.Origin.RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio554540_track_files), res.getStringArray(R.array.Audio554540_track_titles), res.getStringArray(R.array.Audio554540_track_descriptions), res.getStringArray(R.array.Audio554540_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.mode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                // Installs the adapter; if the service is not bound yet, autoplay waits for
                // onServiceConnected.
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is still working, the playlist arrives later by broadcast. Only a
            // fresh start recomputes expandability, because a restored bundle already carries it.
            if (bundle == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or marks it to be shown once the
            // menu is created.
            if (Audio554540_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
        {
            this.displayRotation = disp.getRotation();
        }
        // -1 makes applyThemeColors take icon colours from the toolbar theme until the swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated start does
     * not bind or register twice, then redraws the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // The START intent carries player type 0; BIND_AUTO_CREATE creates the service if it is
        // not running. onServiceConnected later sets serviceBound.
        if ((!this.serviceBound) && (!this.serviceBindRequested))
        {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.cynelor.lagugeishaoffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.cynelor.lagugeishaoffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound)
        {
            // bindService's return value tells whether binding started, which onStop relies on
            // before unbinding.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field so the next start registers a fresh one.
        if (this.audioReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.cynelor.lagugeishaoffline.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.cynelor.lagugeishaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.cynelor.lagugeishaoffline.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.cynelor.lagugeishaoffline.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.cynelor.lagugeishaoffline.broadcast.ERROR");
            // An intent matches a filter only if all its categories are in the filter, so senders
            // may add DEFAULT or send no category.
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, receiverFilter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.cynelor.lagugeishaoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cynelor.lagugeishaoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Before the service connects this shows the idle state with the no-track title and a
        // disabled seek bar.
        updatePlayerUi();
    }

    /**
     * Saves the scroll position and current track on every pause so refreshAdapter can restore the
     * scroll later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters the
     * receivers and drops cached views, undoing what onStart set up.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio554540_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The task is cancelled with interruption; its loops stop before the next track.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both flags are reset together, so onStart binds again. A bind still pending, or one whose
        // service disconnected, is unbound too.
        if (this.serviceBound || this.serviceBindRequested)
        {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound)
        {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        // Receivers are unregistered so broadcasts do not reach a stopped screen.
        if (this.audioReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped and found again on next use.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses any refresh spinner and clears the request to show it later.
        hideRefreshItem();
    }

    /**
     * Inflates the options menu, pins or removes the share action, and keeps the refresh action
     * only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenuItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // If showRefreshItem ran before the menu existed, the spinner it asked for is shown now
        // that the item is known.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.Mode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = (shuffleMode == Playlist.Mode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    // Anything other than one-track or all-tracks, OFF included, checks the
                    // repeat-off entry.
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items that are not handled here, or that need a missing playlist,
     * go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Scrolls to the service's current index only when the service is on this playlist and
            // not stopped; otherwise a toast explains there is no current track.
            case R.id.goto_current_track:
                if (isPlaylistActive() && !this.audioService.isStopped())
                {
                    this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // Repeat entries need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            // Shuffle entries always apply and then still pass the item to the base class, because
            // handled is set false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.Mode.SHUFFLE, null);
                handled = false;
                break;
            // Saves the scroll and track state before the playlist is rebuilt from resources and
            // saved by the manager.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Builds the share text from the service's now-playing text plus the URI for a remote
            // track, failing that from the playlist's current track, and failing that from the
            // screen title.
            case R.id.share:
            {
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.isTrackLoaded())
                {
                    String serviceText = this.audioService.getNowPlayingText();
                    // The no-track placeholder is never shared.
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // buildNowPlayingText already wraps its text in the listening-to string.
                    nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }
            // Stop is sent to the service as an intent; nothing happens while it is unbound.
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need the bound service; prev
     * and next fall back to moving the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands this screen's playlist to the service first, so it also takes the service
            // away from any other playlist, and asks for the playlist's current index, or 0
            // without a playlist.
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                // Resume is requested here, unlike playTrackAt and the context menu, which pass
                // false.
                this.audioService.setResumePlayback(true);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.cynelor.lagugeishaoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.cynelor.lagugeishaoffline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is on this playlist the step goes to the service; otherwise only
            // the local selection moves and the list is redrawn.
            if (isPlaylistActive())
            {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.Mode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the per-track context menu built by onCreateTrackContextMenu, where the group id
     * selects the action and the item id carries the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no track, so the base class handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean eventHandled = true;
        switch (groupId)
        {
            // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound. On Android
            // 6 and later the write-settings permission is asked for first;
            // handleStoragePermission then checks storage access before setting the sound.
            case 1:
                if (this.showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(1, itemId);
                    }
                    else
                    {
                        handleWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                eventHandled = false;
                break;
            case 2:
                if (this.showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(2, itemId);
                    }
                    else
                    {
                        handleWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                eventHandled = false;
                break;
            case 3:
                if (this.showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(3, itemId);
                    }
                    else
                    {
                        handleWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                eventHandled = false;
                break;
            // Shares the chosen track's text; a missing playlist or track shows a toast and the
            // item is still reported as handled.
            case 4:
                if (this.showShareOption)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                else
                {
                    eventHandled = false;
                }
                break;
            // Stores the track and opens the spinner dialog; onPrepareDialog starts the fetch for
            // pendingItem.
            case 6:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        this.pendingItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Both ids play the track at the given position.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only on the track the service is currently on in this same playlist; for
            // any other track no intent is sent.
            case 16:
            {
                eventHandled = false;
                if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()))
                {
                    eventHandled = this.playlist.isCurrentIndex(itemId);
                }
                if (eventHandled)
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePlayback(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            // Stop follows the same rule as pause: only the service's current track in this
            // playlist is stopped.
            case 17:
            {
                eventHandled = false;
                if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()))
                {
                    eventHandled = this.playlist.isCurrentIndex(itemId);
                }
                if (eventHandled)
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePlayback(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            // For the current track the service seeks to 0; for any track the saved cache progress
            // is reset to 0 while the cache service is bound, then the list is redrawn.
            case 18:
            {
                if (this.audioService == null || this.playlist == null)
                {
                    break;
                }
                eventHandled = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                boolean needRefresh = false;
                if (eventHandled)
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    needRefresh = true;
                }
                else if (this.audioCacheService != null)
                {
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    needRefresh = true;
                }
                if (needRefresh)
                {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Downloads only downloadable, non-live tracks, through the bound cache service or,
            // while it is unbound, by starting it with a download intent.
            case 12:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.example.lagugeishaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.lagugeishaoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.lagugeishaoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Builds a pending play intent for this track and playlist, with a second pending
            // intent that reloads the playlist file, and hands it to a download with autoplay set.
            case 11:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each pending intent gets a fresh request code, because with flags 0 an
                        // existing pending intent with the same code and an equal intent is reused
                        // with its old extras.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.cynelor.lagugeishaoffline.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.cynelor.lagugeishaoffline.extra.TRACK_INDEX", itemId);
                        autoplayIntent.putExtra("com.cynelor.lagugeishaoffline.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null)
                        {
                            autoplayIntent.putExtra("com.cynelor.lagugeishaoffline.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        autoplayIntent.putExtra("com.cynelor.lagugeishaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio554540_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                        {
                            autoplayIntent.putExtra("com.cynelor.lagugeishaoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio554540_PlaylistManager.createLoadIntent(this, "Audio554540_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        autoplayIntent.putExtra("com.cynelor.lagugeishaoffline.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent autoplayPending = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (autoplayPending != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(audioItem.uri, false, true, autoplayPending);
                            }
                            else
                            {
                                Intent intent = new Intent("com.example.lagugeishaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.lagugeishaoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.lagugeishaoffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.lagugeishaoffline.extra.AUTOPLAY_INTENT", autoplayPending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else
                        {
                            Toast.makeText(Audio554540.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancelling goes straight to the downloader and is allowed only for queued or
            // downloading records; other states fall through.
            case 13:
            {
                if (this.playlist != null && this.audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = this.audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                            // Only queued or running downloads can be cancelled
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.example.lagugeishaoffline.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.lagugeishaoffline.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.example.lagugeishaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.lagugeishaoffline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Deletes the track's cached copy through the bound cache service, or through a delete
            // intent while it is unbound.
            case 19:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.example.lagugeishaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.lagugeishaoffline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the long-press menu for one track; every entry carries the position as its item id,
     * which onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            // A null item still gets a menu, but without the info entry and without the download
            // entries.
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption)
            {
                // The ringtone entry appears only on devices with a phone radio.
                if (hasTelephony())
                {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.showNotificationOption)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, position, 0, R.string.audio_context_menu_play_from_beginning);
            // Download entries are offered only for downloadable, non-live tracks, matching the
            // checks in onContextItemSelected.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Creates the two managed dialogs; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(Audio554540.this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Closing the dialog either way clears showingTrackInfo, which
                        // onSaveInstanceState saves.
                        Audio554540.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio554540.this.showingTrackInfo = false;
                    }
                }).create();
            }

            case DLG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels a running fetch and removes the dialog so the
                // next request creates a new one; with no task running the dialog only closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio554540.this.pendingTask != null)
                        {
                            Audio554540.this.pendingTask.cancel(true);
                            Audio554540.this.pendingTask = null;
                            Audio554540.this.pendingItem = null;
                            Audio554540.this.removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }

            default:
            {
                break;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the saved trackInfo fields, or starts the info fetch for the
     * spinner dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO)
        {
            // The info dialog is filled only while showingTrackInfo is set.
            if (this.showingTrackInfo)
            {
                if (this.trackInfoView != null)
                {
                    View headingView;
                    TextView textView;

                    textView = this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        {
                            textView.setText(this.trackInfoTitle);
                        }
                        else
                        {
                            // An empty title shows the no-title text instead of a blank line.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView contentView = this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider and text together when its
                    // value is non-empty, and hides all three otherwise; album, year, stream
                    // status and description repeat this pattern.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(this.trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    contentView = this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(this.trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    contentView = this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(this.trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(this.trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    contentView = this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null)
                        {
                            contentView.setText(this.trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the scroll view
                            // has measured its content, and restores the saved offset.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, Audio554540.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null)
                        {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DLG_GETTING_TRACK_INFO)
        {
            // A live stream is fetched with the stream-info task; any other track with the asset
            // or remote track-info task.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose URI equals lastBadHtml skips the fetch and shows its own
                    // title and description at once.
                    if (hasNewHtml(item.uri))
                    {
                        this.pendingItem = item;
                        // Every callback clears the pending task and item. Callbacks that only
                        // yield a title close the spinner; the two track-info callbacks open the
                        // info dialog, with empty stream info when none came.
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public final void gotHtmlTitle(String htmlTitle)
                            {
                                Audio554540.this.pendingTask = null;
                                Audio554540.this.pendingItem = null;
                                // Posting keeps removeDialog on the main thread whichever thread
                                // calls back.
                                if (Audio554540.this.handler != null)
                                {
                                    Audio554540.this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio554540.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void gotNonStreamingTitle(String title)
                            {
                                Audio554540.this.pendingTask = null;
                                Audio554540.this.pendingItem = null;
                                if (Audio554540.this.handler != null)
                                {
                                    Audio554540.this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio554540.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void gotTitle(String title)
                            {
                                Audio554540.this.pendingTask = null;
                                Audio554540.this.pendingItem = null;
                                if (Audio554540.this.handler != null)
                                {
                                    Audio554540.this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio554540.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void gotTrackInfo(AudioItem audioItem, StreamInfo trackInfo)
                            {
                                Audio554540.this.pendingTask = null;
                                Audio554540.this.pendingItem = null;
                                Audio554540.this.showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void noHtmlTitle()
                            {
                                Audio554540.this.pendingTask = null;
                                Audio554540.this.pendingItem = null;
                                if (Audio554540.this.handler != null)
                                {
                                    Audio554540.this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio554540.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void noTitle()
                            {
                                Audio554540.this.pendingTask = null;
                                Audio554540.this.pendingItem = null;
                                if (Audio554540.this.handler != null)
                                {
                                    Audio554540.this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio554540.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void noTrackInfo(AudioItem audioItem)
                            {
                                Audio554540.this.pendingTask = null;
                                Audio554540.this.pendingItem = null;
                                Audio554540.this.showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    this.pendingItem = item;
                    // For files, only gotNonStreamingTitle and gotTrackInfo act; the other
                    // callbacks do nothing.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public final void gotHtmlTitle(String htmlTitle)
                        {
                        }

                        @Override
                        public final void gotNonStreamingTitle(String title)
                        {
                            Audio554540.this.pendingTask = null;
                            Audio554540.this.pendingItem = null;
                            if (Audio554540.this.handler != null)
                            {
                                Audio554540.this.handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio554540.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void gotTitle(String title)
                        {
                        }

                        @Override
                        public final void gotTrackInfo(AudioItem audioItem, StreamInfo info)
                        {
                            Audio554540.this.pendingTask = null;
                            Audio554540.this.pendingItem = null;
                            Audio554540.this.showTrackInfo(item, info);
                        }

                        @Override
                        public final void noHtmlTitle()
                        {
                        }

                        @Override
                        public final void noTitle()
                        {
                        }

                        @Override
                        public final void noTrackInfo(AudioItem audioItem)
                        {
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when one is set.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        this.pendingTask = task;
                        try
                        {
                            String uri = item.uri;
                            if ((this.playlist.folder != null) && (!"".equals(this.playlist.folder)))
                            {
                                uri = this.playlist.folder + "/" + uri;
                            }
                            // openFd throws an IOException for a missing or compressed asset; the
                            // fetch is then abandoned and the spinner removed.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio554540.this.removeDialog(DLG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item there is nothing to fetch, so the spinner is removed.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio554540.this.removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Returning from the write-settings screen: if the permission is now granted the stored
     * request goes on to the storage check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1)
                {
                    handleStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else
            {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back; the pending item is saved only while a fetch is in
     * flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The offset is read from the live dialog view so the dialog reopens at the same place.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Marks that this instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On return to an expandable playlist the ad session is reset and the playlist refreshed by
     * the manager's last status: an expanded one is expanded again, a saved one reloaded with a
     * one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdHelper.resetSession();
            PlaylistStatus status = Audio554540_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Loads the banner again when the base class signals that delayed ads may load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Matches this class's full name against the package-prefixed names in the activity list, for
     * example an entry X in package p matching p.X; returns its position, or -1.
     */
    private int resolveActivityIndex()
    {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String className = getClass().getName();
        String prefix = getPackageName() + ".";
        for (int index = 0; index < classNames.length; index++)
        {
            if (className.equals(prefix + classNames[index]))
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, no older than maxAge; the
     * outcome arrives at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.action.LOAD", null, this, Audio554540_PlaylistManager.class);
        loadIntent.putExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds a source playlist with path, type, modes and owner, stores it as the manager's
     * current playlist, then asks the manager to fill it from the four track arrays and save it.
     * The spinner shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554540_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio554540/playlist_997513_636870_554540";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.mode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist sourcePlaylist = builder.build();
        // The manager takes its source from this static slot, so it must be set before the intent
        // is started.
        Audio554540_PlaylistManager.setCurrentPlaylist(sourcePlaylist);
        expandIntent.putExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554540_track_files);
        expandIntent.putExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554540_track_titles);
        expandIntent.putExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554540_track_descriptions);
        expandIntent.putExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554540_track_types);
        expandIntent.putExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * The manager saves whatever its current playlist is, so this screen's playlist is made
     * current before the intent is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.action.SAVE", null, this, Audio554540_PlaylistManager.class);
        saveIntent.putExtra("com.cynelor.lagugeishaoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio554540_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected when it is still present
    private void syncWithServicePlaylist(Playlist loadedPlaylist)
    {
        if (this.audioService == null || loadedPlaylist == null)
        {
            return;
        }
        // With no playlist in the service, the loaded one is simply handed over.
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.touch();
            Playlist playlist = this.playlist;
            // Compares this screen's playlist field, not the argument, with the service's field by
            // field; the receiver assigns the loaded playlist to that field before calling here.
            boolean isEqual = (playlist == servicePlaylist) || ((playlist instanceof Playlist)
                && ObjectUtils.equal(servicePlaylist.path, playlist.path) && ObjectUtils.equal(servicePlaylist.id, playlist.id)
                && ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName) && ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                && ObjectUtils.equal(servicePlaylist.mode, playlist.mode) && ObjectUtils.equal(servicePlaylist.type, playlist.type)
                && ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) && ObjectUtils.equal(servicePlaylist.timestamp, playlist.timestamp)
                && ObjectUtils.equal(servicePlaylist.items, playlist.items) && ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder));
            if (!isEqual)
            {
                // A different playlist playing in the service is left alone and not replaced.
                if (!servicePlaylist.isSame(loadedPlaylist))
                {
                    return;
                }
                // If the service's current index still points at the item it is playing, that
                // index is reused; otherwise the item is looked up in the loaded list, first by
                // equals and then by case-insensitive URI. Example: the playing item now at index
                // 5 of the loaded list selects 5.
                int currentIndex = servicePlaylist.getCurrentIndex();
                boolean isAtIndex = (currentIndex != -1 && AudioItem.isSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()));
                if (!isAtIndex)
                {
                    AudioItem item = this.audioService.getCurrentItem();
                    currentIndex = -1;
                    if (item != null)
                    {
                        if (loadedPlaylist.items != null)
                        {
                            int size = loadedPlaylist.items.size();
                            for (int index = 0; index < size; index++)
                            {
                                if (item.equals(loadedPlaylist.items.get(index)))
                                {
                                    currentIndex = index;
                                    break;
                                }
                            }
                        }
                        if (currentIndex == -1)
                        {
                            String uri = item.uri;
                            if (loadedPlaylist.items != null && uri != null)
                            {
                                int size = loadedPlaylist.items.size();
                                for (int index = 0; index < size; index++)
                                {
                                    if (uri.equalsIgnoreCase(loadedPlaylist.items.get(index).uri))
                                    {
                                        currentIndex = index;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A failed search leaves -1, which is not a valid index, so the loaded playlist
                // keeps its own selection.
                if (loadedPlaylist.isValidIndex(currentIndex))
                {
                    loadedPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The loaded copy takes over the service's playback state.
            loadedPlaylist.state = this.audioService.getState();
        }
        this.audioService.setPlaylist(loadedPlaylist);
        // startPosition is reset to 0 after each hand-over, as everywhere setPlaylist is called.
        this.audioService.startPosition = 0;
    }

    /**
     * Installs the adapter on first use and swaps its playlist afterwards, restores the saved
     * scroll position, then runs a pending autoplay if the service is bound.
     */
    protected void refreshAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new TrackAdapter(this, this, this, this.playlist));
        }
        else
        {
            TrackAdapter adapter = (TrackAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaybackState; 0 when nothing has been saved.
            int savedIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (this.playlist != null && this.audioService != null)
        {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // it never interrupts this playlist; the request is cleared either way.
            if (this.autoPlayTrack >= 0)
            {
                boolean isActive = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isActive))
                {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending)
            {
                boolean isActive = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isActive))
                {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that track.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Holds the shuffle and repeat modes under a fixed name, unlike getPreferences, which keeps
     * scroll and track state private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.cynelor.lagugeishaoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null and throws on an
     * unknown name, so the fallbacks to the playlist and service run only if getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.Mode getShuffleMode()
    {
        Playlist.Mode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.Mode.SEQUENTIAL.name());
            playlistMode = Playlist.Mode.valueOf(mode);
        }
        if (playlistMode == null)
        {
            if (this.playlist != null)
            {
                playlistMode = this.playlist.mode;
            }
            else if (this.audioService != null)
            {
                playlistMode = this.audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = Playlist.Mode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row (0 when none is), the playlist's state name and its
     * current index; commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts.
     */
    private boolean hasNewHtml(String uri)
    {
        return (uri != null && !uri.equals(this.lastBadHtml));
    }

    /**
     * Called from fetch callbacks. The posted runnable closes the spinner, fills the trackInfo
     * fields and opens the info dialog on the main thread, so background callers can use it.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio554540.this.removeDialog(DLG_GETTING_TRACK_INFO);
                    String title;
                    String shoutcastInfo;

                    // Comparing with StreamInfo.empty() by reference treats the empty result like
                    // null.
                    if (trackInfo != null && trackInfo != StreamInfo.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        String nowPlaying = trackInfo.getSongTitle();
                        if (nowPlaying.length() > 0)
                        {
                            // Example: track title A with current song B gives A, a blank line,
                            // then B, joined with the platform line separator.
                            title = item.title + eol + eol + trackInfo.getSongTitle();
                        }
                        else
                        {
                            title = item.title;
                        }
                        // Five lines: online or offline, current listeners, peak, maximum and
                        // bitrate, each from a formatted string resource.
                        shoutcastInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.streamListeners) + eol
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        title = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoTitle = title;
                    // Artist, album and year are blanked so their sections stay hidden.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Formats a track for sharing: the title, then artist, album and year in parentheses joined by
     * commas, then the URI for remote tracks. Example: title T, artist A, album B gives "T (A,
     * B)". A track without a title gives just its URI.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    String metadata = trackTitle + " (";
                    if (hasArtist)
                    {
                        metadata += artist;
                        if (hasAlbum)
                        {
                            metadata += ", " + album;
                        }
                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        metadata += album;
                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        metadata += year;
                    }
                    trackTitle = metadata + ")";
                }
                if (item.isRemote())
                {
                    String url = item.uri;
                    if (trackTitle.length() > 0)
                    {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + url;
                }
                nowPlaying = trackTitle;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        // A null item or one without title and URI still yields the listening-to string, with
        // empty text.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * service also counts as a phone.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Expands the refresh action when the menu item exists; otherwise sets progressWhenReady so
     * onCreateOptionsMenu expands it later.
     */
    private void showRefreshItem()
    {
        boolean show = true;
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            show = false;
        }
        this.progressWhenReady = show;
    }

    /**
     * Collapses the refresh action and clears the request to show it later.
     */
    private void hideRefreshItem()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Selects the position in this playlist and, if the adapter has an item there and the service
     * is bound, hands the playlist to the service and starts playing that index.
     */
    private void playTrackAt(int position)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }
        TrackAdapter adapter = (TrackAdapter)this.recyclerView.getAdapter();
        // The item is read from the adapter's playlist, which refreshAdapter and
        // onServiceConnected keep equal to this one.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (item != null)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setResumePlayback(false);
                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startIntent.putExtra("com.cynelor.lagugeishaoffline.extra.TRACK_INDEX", position);
                startService(startIntent);
                // The title view is looked up again on the next setTrackTitle.
                this.trackTitleView = null;
                // With no live connection, binding again with the play intent makes
                // onServiceConnected refresh the controls; otherwise they are refreshed now.
                if (!this.serviceBound)
                {
                    this.serviceBindRequested = true;
                    bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Rebuilds the controls from the service: an enabled seek bar with duration, position, times
     * and title when the service is on this playlist, otherwise a disabled, zeroed bar with the
     * no-track title. Nothing happens when the layout has no seek bar.
     */
    private void updatePlayerUi()
    {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlaylistActive())
        {
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded())
            {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the shown one only when none is cached or it reads
                // no-track, so a title or error set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null
                    || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getCurrentPosition();
                String seekText;
                // -1 from the service means no position and is shown as 0:00.
                if (seekPosition != -1)
                {
                    this.seekBar.setProgress(seekPosition);
                    seekText = TimeFormat.format(seekPosition);
                }
                else
                {
                    this.seekBar.setProgress(0);
                    seekText = "0:00";
                }
                setCurrentTime(seekText);
                int totalTime = this.audioService.getDuration();
                String totalTimeText;
                if (totalTime != -1)
                {
                    totalTimeText = TimeFormat.format(totalTime);
                }
                else
                {
                    totalTimeText = "0:00";
                }
                setTotalTime(totalTimeText);
                if (this.audioService.isPlaying())
                {
                    // progressUpdater then refreshes the position every second and reposts itself
                    // while playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            }
            else
            {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call; only user drags seek, and only
            // while the service is on this playlist.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && Audio554540.this.audioService != null)
                    {
                        if (Audio554540.this.isPlaylistActive())
                        {
                            Audio554540.this.audioService.seekTo(progress);
                        }
                        Audio554540.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else
        {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn as well when nothing of this playlist is playing.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the service is bound and its playlist is the same as this screen's by isSame; most
     * controls act on the service only when this holds.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, reshuffling both for
     * SHUFFLE, then updates the indicator, stores the mode name and shows the optional toast.
     */
    private void setShuffleMode(Playlist.Mode playlistMode, String toastText)
    {
        if (this.playlist != null)
        {
            this.playlist.mode = playlistMode;
            if (playlistMode == Playlist.Mode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.mode = playlistMode;
            if (playlistMode == Playlist.Mode.SHUFFLE)
            {
                boolean shuffled = false;
                // Reuse this activity's shuffle order when it fits the service's playlist
                if (this.playlist != null && this.playlist.shuffleOrder != null
                    && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                {
                    // The order is copied so the two playlists do not share one list. Example: a
                    // 10-track local order is reused for a 10-track or empty service playlist; a
                    // size mismatch reshuffles the service playlist instead.
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    shuffled = true;
                }
                if (!shuffled)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Pushes the repeat mode to the service, this playlist, the indicator and preferences, then
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Before Android 6 the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * app; onActivityResult resumes the request, while the negative button, any other button and
     * cancel all drop it.
     */
    private void handleWriteSettingsPermission(final int requestCode, int pos)
    {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionTrack = pos;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cynelor.lagugeishaoffline"));
                        Audio554540.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio554540.this.pendingPermissionType = -1;
                        Audio554540.this.pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio554540.this.pendingPermissionType = -1;
                Audio554540.this.pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Sets the sound at once when storage write access is granted; otherwise asks for it, first
     * with an explanation dialog when the platform says one is due. The group number doubles as
     * the request code, telling onRequestPermissionsResult which sound type to set.
     */
    private void handleStoragePermission(int requestCode, int position)
    {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio554540.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
        }
        switch (requestCode)
        {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after a direct set; a permission request keeps the values for
        // onRequestPermissionsResult.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request codes 1 to 3 are the sound types from handleStoragePermission; on a grant the stored
     * track is set. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;

    }

    /**
     * Checks storage, playlist, position, track type and telephony, showing a toast for each
     * failure, then hands the track, its folder and the sound type to the set-ringtone service.
     */
    private void setAsSound(int pos, int type)
    {
        String extState = Environment.getExternalStorageState();
        // Only read-write mounted storage allows the sound file to be written.
        boolean canSaveFiles = Environment.MEDIA_MOUNTED.equals(extState);
        if (!canSaveFiles)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null)
        {
            boolean isValidPos = false;
            if (this.playlist.isValidIndex(pos))
            {
                isValidPos = true;
            }
            AudioItem item = null;
            if (isValidPos)
            {
                item = this.playlist.getItem(pos);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    boolean hasTelephony = hasTelephony();
                    // Without a phone radio a ringtone is refused, while notification and alarm
                    // sounds are still allowed.
                    if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                        setSoundIntent.putExtra("com.cynelor.lagugeishaoffline.SetRingtoneService.AUDIO_ITEM", item);
                        setSoundIntent.putExtra("com.cynelor.lagugeishaoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setSoundIntent.putExtra("com.cynelor.lagugeishaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setSoundIntent);
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int typeNameId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String description, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(description).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Shows exactly one of play and pause: pause only when playing and the service is on this
     * playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlaylistActive();
        if (this.playButton == null)
        {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the button with the primary colour; other modes restore the shuffle icon and
     * tint it with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.Mode mode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending tinted
     * with the primary colour; OFF and anything else use the plain icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, because other code compares it with the
     * no-track text.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The view is cached after the first lookup and reused by the blinker.
     */
    private void setCurrentTime(String timeText)
    {
        if (this.timeCurrentView == null)
        {
            this.timeCurrentView = findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null)
        {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * The view is cached after the first lookup.
     */
    private void setTotalTime(String timeText)
    {
        if (this.timeTotalView == null)
        {
            this.timeTotalView = findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null)
        {
            this.timeTotalView.setText(timeText);
        }
    }

    /**
     * Schedules the blinker's task after its interval unless it is already running; the running
     * flag keeps a second call from scheduling it twice.
     */
    private void startBlinking()
    {
        if (this.blinker != null)
        {
            Blinker blinker = this.blinker;
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes any scheduled toggle and leaves the time text visible; skipped until the time view
     * has been looked up.
     */
    private void stopBlinking()
    {
        if (this.blinker != null && this.timeCurrentView != null)
        {
            Blinker blinker = this.blinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the primary colour from textColor, or from the toolbar theme when -1 is passed,
     * derives the secondary colour from the theme, and tints the controls: buttons, title and
     * times primary, shuffle and repeat indicators secondary.
     */
    private void applyThemeColors(int textColor)
    {
        // With -1 and no toolbar theme the primary colour keeps its earlier value.
        if (textColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, theme));
                this.primaryIconColor = textColor;
            }
        }
        else
        {
            this.primaryIconColor = textColor;
        }
        // Without a toolbar theme the secondary colour equals the primary.
        this.secondaryIconColor = this.primaryIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            this.secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, theme), this.primaryIconColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.primaryIconColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(this.primaryIconColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(this.primaryIconColor);
        }
    }

    /**
     * Created on the main thread with the activity; used to post dialog work from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position to the seek bar and time text, and reposts itself a second later
     * while the service is playing; it stops once playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int displayRotation = -1;
    /**
     * On connect, takes the service from the binder, refreshes the controls, then reconciles
     * playlists: if the service holds the same playlist, its instance becomes this screen's and
     * the adapter's; if it holds none, this one is handed over. Pending autoplay then runs and the
     * indicators are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder realBinder = (ServiceBinder)service;
            // Later steps check audioService for null before using it.
            audioService = (AudioService)realBinder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // Adopting the service's instance means index and state changes made by
                        // the service are seen by this screen and its list.
                        if (playlist.isSame(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    // Unlike refreshAdapter, this autoplay does not check the service's state
                    // first.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; audioService keeps the last service.
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to the shared cache map file, asks the loader to
     * merge this screen's own cache map into it, and starts a new CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder realBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)realBinder.serviceReference.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            String cacheMapFile = "audio_cache.dat";
            if (cacheMapFile.length() > 0)
            {
                // When a map is already loaded from the shared file nothing changes; a map loaded
                // from another file is saved and unregistered before the switch.
                if (cacheService.cacheMap != null)
                {
                    if (!cacheMapFile.equals(cacheService.currentFile))
                    {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
                        {
                            cacheService.setCurrentFile(cacheMapFile, true);
                        }
                        else
                        {
                            // Save and release the map that is currently loaded before switching
                            cacheService.saveFile(cacheService.currentFile);
                            AudioCacheService.registerMap(cacheService.currentFile, null);
                            cacheService.setCurrentFile(cacheMapFile, false);
                        }
                    }
                }
                else
                {
                    cacheService.setCurrentFile(cacheMapFile, false);
                }
            }
            String activityCacheMapFile = "Audio554540_cache.dat";
            // The per-activity cache map is merged once; isNotFound stops it being merged again.
            if (activityCacheMapFile.length() > 0 && !AudioCacheService.isNotFound(cacheService, activityCacheMapFile)
                && !activityCacheMapFile.equals(cacheService.currentFile))
            {
                // Merge this activity's own cache map into the shared one and delete it
                Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.example.lagugeishaoffline.extra.FILENAME", activityCacheMapFile);
                mergeIntent.putExtra("com.example.lagugeishaoffline.extra.MERGE_AND_DELETE", true);
                cacheService.startService(mergeIntent);
            }
            // A new task starts on each connect; onStop cancels the previous one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio554540.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Track index from the launch intent, or -1; cleared once autoplay runs in refreshAdapter or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is autoplayed; onCreate sets it false.
     */
    private boolean autoPlayPending;

    /**
     * Toggles the current-time text between visible and invisible each time its task runs;
     * startBlinking and stopBlinking schedule and cancel it through the Blinker's handler.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Before the time view has been looked up the toggle does nothing.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Reuses one Toast and replaces its text, so quick mode changes update the shown message
     * instead of queueing several.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

}
