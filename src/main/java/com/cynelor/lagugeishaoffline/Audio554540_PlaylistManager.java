/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * action intent at a time, and reports each outcome through local broadcasts. Every status change
 * goes both to a volatile field and to private shared preferences, so other components can poll it
 * through the static getStatus and is... helpers without binding. A load reads a PlaylistFile,
 * checks its age, builds a Playlist and hands it to AudioService. An expand takes the static
 * currentPlaylist, fills a PlaylistExpander from four string-array resources and may save the
 * result. A cancel arrives in onStartCommand on the main thread, which flags the running file or
 * expander through the shared volatile fields.
 */
package com.cynelor.lagugeishaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.cynelor.lagugeishaoffline.Playlist.PlaylistExpander;
import com.cynelor.lagugeishaoffline.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.cynelor.lagugeishaoffline.Playlist.PlaylistFile;
import com.cynelor.lagugeishaoffline.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554540_PlaylistManager extends IntentService {
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; the shared-preferences copy holds the same value for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at the start of every load and save, so a cancel request can reach whichever file
     * operation is current.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; once true, the load and expand branches of this instance report
     * their CANCELLED status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service; EXPAND and SAVE both work on it,
     * and the loaded and expanded broadcasts replace it just before sending.
     */
    private static Playlist currentPlaylist;

    public Audio554540_PlaylistManager() { super("Audio554540_PlaylistManager"); }

    static Intent createLoadIntent(Context context, String filename)
    {
        // The max-age extra of 0 makes loadPlaylist accept a stored playlist of any age,
        // overriding the one-day default that onHandleIntent applies when the extra is absent.
        Intent intent = new Intent(Audio554540_PlaylistManager.ACTION_LOAD, null, context, Audio554540_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on cancellation, a failed read, a stale file or an I/O error. Only STALE,
     * NOT_FOUND and ERROR_LOADING (also for a FAILED read) are written to the status here. A
     * cancelled load leaves errorStatus at UNKNOWN, and the caller decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        // Stored in the field before load() runs so that onStartCommand or onDestroy can mark it
        // CANCELLED while the read is in progress.
        playlistFile = new PlaylistFile();

        if (playlistFile != null)
        {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

            try {
                // remember the start time to compute the age of the stored playlist
                long currentMilliseconds = System.currentTimeMillis();

                // A FileNotFoundException maps to NOT_FOUND and any other IOException to
                // ERROR_LOADING; the narrower catch must stay first because FileNotFoundException
                // is a subclass of IOException.
                playlistFile.load(this, filename);

                // stop if a cancellation was requested while loading
                if (!playlistFile.isCancelled())
                {
                    boolean loadingFailed = playlistFile.state == PlaylistFileState.FAILED;

                    if (!loadingFailed)
                    {
                        // age of the stored playlist, in milliseconds
                        long ageMilliseconds = currentMilliseconds - playlistFile.timestamp;

                        // a maximum age of zero or less accepts a stored playlist of any age
                        if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds))
                        {
                            // Reached when the maximum is zero or less, or the age lies in the
                            // range 0 to the maximum. With a start time of 10,000,000, a timestamp
                            // of 9,000,000 and a one-day maximum of 86,400,000, the age is
                            // 1,000,000 and the playlist is accepted; a timestamp later than the
                            // start time gives a negative age and falls to STALE.
                            playlist = new Playlist(playlistFile, this);

                            // playlist version is valid, so set status FRESH
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told about the new playlist here, before
                            // onHandleIntent checks for cancellation and sends the loaded
                            // broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            // Covers both an age above the maximum and a negative age from a
                            // timestamp in the future.
                            errorStatus = PlaylistStatus.STALE;
                        }
                    }
                    else
                    {
                        errorStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
            } 
            catch (FileNotFoundException ex) { errorStatus = PlaylistStatus.NOT_FOUND; }
            catch (IOException ex) { ex.printStackTrace(); errorStatus = PlaylistStatus.ERROR_LOADING; }

            // UNKNOWN remains after success, where FRESH is already set, and after cancellation,
            // so the caller's CANCELLED_LOADING is not overwritten here.
            if (errorStatus != PlaylistStatus.UNKNOWN)
            {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // An invalid request still gets an ERROR_BROADCAST so listeners waiting on a save hear
        // about it.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Assigned to the shared field so onDestroy and a CANCEL intent can see the file while it
        // is being written.
        playlistFile = new PlaylistFile(playlist);

        // check if PlaylistFile was successfully initialized
        if (playlistFile != null) {

            try {
                playlistFile.state = PlaylistFileState.SAVING;

                // write the playlist to a private file
                DataOutputStream outputStream = null;

                try {
                    // MODE_PRIVATE creates or replaces the file in the app's own storage.
                    outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                    playlistFile.write(outputStream);

                    playlistFile.state = PlaylistFileState.COMPLETED;
                }
                catch (IOException ex) {
                    playlistFile.state = PlaylistFileState.FAILED;

                    // Rethrown so the outer catch skips the SAVED status and saved broadcast and
                    // reports ERROR_SAVING instead.
                    throw ex;
                }
                finally {
                    if (outputStream != null) {
                        // The nested finally closes the stream even when flush throws; an
                        // exception from either call goes to the outer catch and is reported as a
                        // save error.
                        try { outputStream.flush(); } finally { outputStream.close(); }
                    }
                }

                // playlist is saved, so set state to SAVED
                setStatus(PlaylistStatus.SAVED);

                // send broadcast with successful playlist saved message
                Intent saveIntent = new Intent();
                saveIntent.setAction(Audio554540_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);            
                saveIntent.putExtra(Audio554540_PlaylistManager.EXTRA_FILENAME, filename);                

                // Listeners receive only the filename; the saved playlist is not attached.
                broadcastManager.sendBroadcast(saveIntent);
            }
            catch(IOException ex) {                                    
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))){
            // Stored values come only from setStatus via name(), so valueOf maps them back to the
            // constant; a stored name no longer present in PlaylistStatus would make valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    private void setStatus(PlaylistStatus status)
    {
        // set private member for easy, non-locking access within the PlaylistManager service
        this.status = status;

        // also set it in the shared preferences and commit, so all components have access 
        // to the current status
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) 
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) 
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, because the EXTRA_STATUS value is read from the status field
     * at send time.
     */
    private void broadcastError(String filename, String playlistId){
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio554540_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(Audio554540_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null)
        {
            errorIntent.putExtra(Audio554540_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra(Audio554540_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendPlaylistLoadedBroadcast(String filename, String playlistId, Playlist playlist)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(Audio554540_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending because the intent carries only filename and id; receivers fetch the
        // playlist itself through getCurrentPlaylist.
        currentPlaylist = playlist;

        loadedIntent.putExtra(Audio554540_PlaylistManager.EXTRA_FILENAME, filename);
        loadedIntent.putExtra(Audio554540_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist)
    {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(Audio554540_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Same as the loaded case: the expanded playlist becomes current before receivers are told
        // its id.
        currentPlaylist = playlist;

        expandedIntent.putExtra(Audio554540_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(expandedIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the stored status, so it answers correctly from any component even when no service
        // instance is running.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {        
        super.onCreate();

        // Every broadcast goes through this instance, so it has to be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {        
        // if we are currently in the process of saving, we do not cancel the operation
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.state == PlaylistFileState.LOADING) || (playlistFile.state == PlaylistFileState.SAVING)))
        {
            // Skipped while the status is SAVING, so a save in progress is allowed to finish even
            // when the service is destroyed; only a file still loading or saving is marked.
            playlistFile.state = PlaylistFileState.CANCELLED;
        }

        // also if we are currently expanding, we cancel the process
        if ((playlistExpander != null) && ((playlistExpander.state == PlaylistExpanderState.PENDING) || (playlistExpander.state == PlaylistExpanderState.RUNNING)))
        {
            // Only a PENDING or RUNNING expander is cancelled; a finished one is left alone.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {    	 	   	
        // the delivered Intent may be null
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio554540_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so an empty name moves the status
                // LOADING then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio554540_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day
                long maxAgeInMilliseconds = intent.getLongExtra(Audio554540_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Checked after the load returns, so a cancel that arrives after a successful
                    // read still reports CANCELLED_LOADING, even though loadPlaylist has already
                    // passed the playlist to AudioService.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        // a cancellation has been requested
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // send broadcast with successful playlist loaded message
                        sendPlaylistLoadedBroadcast(filename, playlist.id, playlist);
                    }
                    else
                    {
                        // send broadcast with error and status
                        Intent errorIntent = new Intent();
                        // The status extra carries the reason, STALE, NOT_FOUND or ERROR_LOADING,
                        // as loadPlaylist set it.
                        errorIntent.setAction(Audio554540_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra(Audio554540_PlaylistManager.EXTRA_STATUS, status.name());
                        errorIntent.putExtra(Audio554540_PlaylistManager.EXTRA_FILENAME, filename);                

                        broadcastManager.sendBroadcast(errorIntent);
                    }
                }
            }
            else if (Audio554540_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist already made current by a load, an earlier expand or
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                String playlistId = playlist.id;

                // Each of the four ids must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for an id that does not, including the default 0.
                int filesResId = intent.getIntExtra(Audio554540_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio554540_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio554540_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio554540_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(Audio554540_PlaylistManager.EXTRA_FILENAME);
                // An empty filename disables saving; a missing filename passes this test and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audio554540_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                    expandedPlaylist = null;
                }
                else
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // Kept in the field so a CANCEL intent or onDestroy can stop the expansion
                        // while addTracks and build run.
                        playlistExpander = new PlaylistExpander(playlist.id, playlist.title);

                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            PlaylistExpander expander = playlistExpander;
                            // Playlist metadata is copied from the source so the expanded playlist
                            // keeps it alongside the new tracks.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.language = playlist.language;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                }

                // A cancellation takes precedence over the result, even if build returned a
                // playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null)
                {
                    // Order matters: AudioService gets the playlist first, then the broadcast
                    // makes it current, then an optional save moves the status on to SAVING and
                    // SAVED.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    sendPlaylistExpandedBroadcast(expandedPlaylist);

                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (Audio554540_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // A null current playlist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(Audio554540_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (Audio554540_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which is why a
        // cancel can reach work that onHandleIntent is still doing.
        if (intent != null) {
            String action = intent.getAction();

            if (Audio554540_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // The flag reaches later load and expand steps; the file state and expander cancel
                // reach the operation already running.
                this.cancelled = true;

                if (playlistFile != null)
                {
                    playlistFile.state = PlaylistFileState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Stops the service once the queue is done; onDestroy then cancels any remaining
                // load or expansion.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPackagePrefix(){
        return PACKAGE_PREFIX;
    }

    /**
     * Base for the action and broadcast names; getPackagePrefix exposes it to other classes.
     */
    private static final String PACKAGE_PREFIX = "com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager.";

    /**
     * Shared-preferences file used by both setStatus and getStatus; both must name the same file
     * for status reads to work.
     */
    private static final String PREFS_NAME = "com.cynelor.lagugeishaoffline.Audio554540.PlaylistManager";

    /**
     * Extras use a separate prefix from actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.cynelor.lagugeishaoffline.PlaylistManager.extra.";

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";    
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";    
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * A value of zero or less accepts any age; an intent without this extra gets a one-day
     * maximum.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays that an EXPAND intent reads into the expander.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";        

    /**
     * Honoured only when EXTRA_FILENAME is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
