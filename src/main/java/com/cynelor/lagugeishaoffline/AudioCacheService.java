/*
 * Keeps an in-memory map of cached audio items and runs the work around it by starting helper
 * services (loader, saver, downloader, updater) with intents, then reacting to the local
 * broadcasts they send back. Each result updates item status in the current map and is
 * re-broadcast to the rest of the app through the same LocalBroadcastManager. Shared state ties
 * the steps together: cacheMap is the map for currentFile, the static cacheMaps registry holds
 * maps by cache filename, loadingFile and savingFile block duplicate requests, and activeUrls with
 * activeDownloads decide when the service leaves the foreground. Status changes stamp
 * lastActivityTime, and a save starts only when that is newer than lastSaveTime. onCreate must run
 * before any command, because it creates the broadcast manager and registers the receivers.
 */
package com.cynelor.lagugeishaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that also implements CacheCallbacks, whose setProgress and setStatus
 * both forward to whichever map is current at the time of the call.
 */
public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Each of the four receivers is created and registered in onCreate only while null, then
     * unregistered and set back to null in onDestroy, so one instance of each is live per service
     * lifetime.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download this service started or saw reported as downloading. The set is created
     * on first add and set back to null when it empties, so null means no active URL.
     */
    private Set<String> activeUrls;
    /**
     * Second status listener, notified after the status broadcast whenever it is non-null.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so the progress updates in the downloader receiver change the
     * same builder that the foreground notification was built from.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static registry of maps keyed by cache filename, shared by every instance of the service. It
     * is created lazily by registerMap. ConcurrentHashMap accepts neither null keys nor null
     * values, which is why both are checked before use.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for a null or empty name and before any map has been registered, so callers
     * must handle null as well as a missing entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) { return null; }
        return cacheMaps.get(filename);
    }

    /**
     * A null map removes the entry: registerMap("a", null) drops "a", while a non-null map
     * replaces whatever was stored under that name. Empty or null names are ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) { return; }
        if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<>(); }
        if (cacheMaps == null) { return; }
        if (map != null) {
            cacheMaps.put(filename, map);
            return;
        }
        cacheMaps.remove(filename);
    }

    /**
     * Set in onCreate. Every receiver and every broadcast in this class goes through it, so these
     * messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file currently being loaded. startLoad refuses to start the same name
     * twice, and the loader receiver clears the value on a result, cancel or error for that name.
     */
    private String loadingFile;
    /**
     * Name of the cache file currently being saved. startSaver refuses the same name again until
     * the saver receiver clears it.
     */
    private String savingFile;
    /**
     * Stamped on every status change and on loads. isDirty compares it with lastSaveTime, which
     * only the saver receiver sets.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * Number of downloads that put the service in the foreground. Every end path lowers it, clamps
     * it at zero, saves if needed and stops the foreground when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Cache file whose map is held in cacheMap. It stays empty until setCurrentFile runs, and an
     * empty value makes saveIfChanged do nothing.
     */
    String currentFile = "";
    /**
     * A load waiting for the current save to end. When this is non-empty, the saver receiver
     * starts it after a save finishes, is cancelled or fails.
     */
    private String queuedFile = "";

    /**
     * Turns a map's delete result into either a DELETED broadcast or an ERROR broadcast that
     * carries a localized message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built when the service is constructed. onCreate replaces it only if it is null or the shared
     * EMPTY map, then attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Stamping lastActivityTime here marks the cache dirty, so the next saveIfChanged writes it.
     * The broadcast goes out before the extra listener is called.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(fromUri, status);
            if (listener != null) { listener.onStatusChanged(fromUri, status); }
        }
    };

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) { cacheMap.setProgress(fromUri, progress); }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the
        // channel id given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map is kept if it is already a real one, so a map that was set up earlier is not
        // replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this listener, status changes in the map would never be broadcast or mark the
        // cache dirty.
        cacheMap.statusListener = statusListener;
        // Listens for the downloader's five outcomes: downloading, progress, downloaded, cancelled
        // and error.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagugeishaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagugeishaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lagugeishaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lagugeishaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lagugeishaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) { broadcastManager.registerReceiver(downloaderReceiver, filter); }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagugeishaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lagugeishaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lagugeishaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The guard is reset together with registration, so a new receiver starts with no
                // save marked as in progress.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagugeishaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lagugeishaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lagugeishaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lagugeishaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for the load guard, so the first startLoad is not refused.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagugeishaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lagugeishaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lagugeishaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is nulled: startSaver returns without doing anything when
        // given a null map. It registers the map under currentFile so the save can still find it
        // by name.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are cleared to stop calls back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.lagugeishaoffline.AudioCache.action.START")) {
            // starting only brings the service up
        } else if (action.equals("com.example.lagugeishaoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagugeishaoffline.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFile. For example, with no
            // extra and currentFile "songs", the cache is saved as "songs".
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) { filename = currentFile; }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagugeishaoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless isDirty is true. Without it,
            // the save always runs.
            if (onlyIfChanged == false || isDirty()) { saveFile(filename); }
        } else if (action.equals("com.example.lagugeishaoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagugeishaoffline.extra.FILENAME");
            // Same fallback as the save branch. startLoad still ignores an empty name or one that
            // is already loading.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) { filename = currentFile; }
            startLoad(filename);
        } else if (!action.equals("com.example.lagugeishaoffline.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.example.lagugeishaoffline.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.example.lagugeishaoffline.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.example.lagugeishaoffline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.example.lagugeishaoffline.extra.AUTOPLAY", false);
                // The PendingIntent is forwarded to the download and fired by a receiver once the
                // file is ready.
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagugeishaoffline.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.example.lagugeishaoffline.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.example.lagugeishaoffline.extra.FROM_URI");
                deleteItem(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    /**
     * True only when some activity happened after the last completed save. For example, activity
     * at 5000 and a save at 4000 gives true. The same times reversed give false.
     */
    private boolean isDirty() { return lastActivityTime > lastSaveTime; }


    /**
     * Reacts only to results whose FILENAME equals savingFile, so results for other files are
     * ignored. Each of the three outcomes clears the guard and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = null;
            if ("com.example.lagugeishaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.example.lagugeishaoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save time is stamped when the saver reports completion, not when the
                    // save was started.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(savingFile);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.lagugeishaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save broadcasts CANCELLED for the file but leaves lastSaveTime
                // unchanged, so the cache still counts as dirty.
                filename = intent.getStringExtra("com.example.lagugeishaoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(savingFile);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.lagugeishaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save sends the generic error broadcast and also leaves the dirty state
                // as it was.
                filename = intent.getStringExtra("com.example.lagugeishaoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Built lazily with the "audio_cache" channel. It is ongoing, alerts only once and shows no
     * time, so repeated progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) { cacheMap.setStatus(fromUri, status); }
    }

    /**
     * The status travels as its enum name, so receivers on the other side must parse that name
     * back.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagugeishaoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagugeishaoffline.extra.STATUS", status.name());
        intent.putExtra("com.example.lagugeishaoffline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagugeishaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagugeishaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagugeishaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagugeishaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagugeishaoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagugeishaoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagugeishaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagugeishaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagugeishaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagugeishaoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagugeishaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagugeishaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message. This is how it differs from broadcastFileError, which
     * uses the same action.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.lagugeishaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagugeishaoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(String fromUri, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagugeishaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagugeishaoffline.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.example.lagugeishaoffline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves currentFile with the current map only when isDirty is true. startSaver then also skips
     * an empty name or a save already running for that name.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * When no map is registered under the name, a fresh map is registered and a load is started to
     * fill it. Otherwise the registered map gets this service's listeners and becomes current.
     * With merge set, that registered map's merge is called with the previous current map first.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            // When this is called from the loader receiver for the file being loaded, loadingFile
            // still equals filename, so startLoad returns without starting the load again.
            startLoad(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // currentFile is updated last, after cacheMap already points at the matching map.
        currentFile = filename;
    }

    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    final void startLoad(String filename) {
        // Refuses null, empty or already-loading names, so a repeated request during a load starts
        // only one loader.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) { return; }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.example.lagugeishaoffline.extra.FILENAME", filename);
        // The guard is set before the service starts, so a second call that arrives before any
        // result is already refused.
        loadingFile = filename;
        startService(intent);
        // A queued request for this same file has now been covered, so it is dropped.
        if (filename.equals(queuedFile)) { queuedFile = ""; }
    }

    private void addActiveUrl(String fromUri) {
        if (activeUrls == null) { activeUrls = new ArraySet<>(); }
        activeUrls.add(fromUri);
    }

    /**
     * False for a null URI and when no URL is active.
     */
    final boolean isDownloading(String fromUri) {
        return ((activeUrls != null) && (fromUri != null) && activeUrls.contains(fromUri));
    }

    /**
     * Returns true when the URI is already downloading, already stored with its file on disk, or
     * the download was started. Returns false when there is no map, the URI is null or empty, or
     * storage is unavailable. queueDownload calls this with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) { return true; }
        // The notification is only built here. It is shown only if a download is actually started
        // further down.
        Notification notification = getNotificationBuilder().setContentText("").build();
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isStored(fromUri)) {
                String filePath = cacheMap.getPath(fromUri);
                // The map may list an item whose file is gone. In that case the code falls through
                // and downloads it again instead of reporting it as cached.
                if (new File(filePath).exists()) {
                    // Setting READY goes through the status listener and is broadcast before
                    // ALREADY_IN_CACHE is sent.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.lagugeishaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.lagugeishaoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.lagugeishaoffline.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The result of mkdirs is not checked. The target path is taken from the map only
                // after setFilename has stored the new name.
                File cacheFolder = new File(cacheMap.getFolder());
                cacheFolder.mkdirs();
                String filename = cacheMap.makeFilename(fromUri);
                cacheMap.setFilename(fromUri, filename);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.example.lagugeishaoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.lagugeishaoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.example.lagugeishaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.lagugeishaoffline.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache filename. The downloader receiver uses
                // this tag to tell whether a result belongs to the map that is current at that
                // time.
                intent.putExtra("com.example.lagugeishaoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.lagugeishaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.lagugeishaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.lagugeishaoffline.extra.OVERWRITE", false);

                ArrayList<String> mimeTypeList = new ArrayList<>();
                mimeTypeList.add("text/html");
                // text/html is passed to the downloader as a type it should not accept for this
                // audio request.
                intent.putStringArrayListExtra("com.example.lagugeishaoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeList);

                // Only a download that really starts raises the counter and goes foreground; the
                // receivers lower it and leave the foreground when it ends.
                activeDownloads++;
                // The same notification id is later updated with progress, so it replaces this
                // notification in place.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The URL is marked active, so a second download call for it returns true at once,
                // and receivers can tell that this service owns it.
                addActiveUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * The intent carries only the filename, so the map is registered under that name first. The
     * guard refuses a second save of a name already being saved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) { return; }
        if (map == null) { return; }
        if (filename.equals(savingFile)) { return; }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        intent.putExtra("com.example.lagugeishaoffline.extra.FILENAME", filename);
        savingFile = filename;
        // On Android O and later, the started service must itself call startForeground soon after
        // being started this way.
        ContextCompat.startForegroundService(this, intent);
    }

    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * True means the delete was started or there was nothing left to delete. It does not mean the
     * file is already gone: the async callback reports that later through broadcasts. Returns
     * false for a missing map, an empty URI, unavailable storage, or an item that is not stored.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean deleted = false;
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) { return deleted; }
        if (!(StorageUtils.isStorageAvailable())) { return deleted; }
        if (cacheMap.isStored(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean deleted) {
                            if (deleted) {
                                // Run only after a successful delete: the item is marked not
                                // downloaded and reset to READY, which the status listener
                                // broadcasts.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    deleted = true;
                } else {
                    // The file is already gone, so the map is updated at once without starting a
                    // task.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    deleted = true;
                }
            } else {
                // The item is stored but has no path, so it counts as deleted without any change.
                deleted = true;
            }
        }
        return deleted;
    }

    public final void setMergeFlag(String fromUri, boolean merged) {
        if (cacheMap == null) { return; }
        // Writes the value straight into the map's downloaded flag for this URI.
        cacheMap.setDownloaded(fromUri, merged);
    }

    public final CacheItem getItem(String fromUri) {
        // After onDestroy this returns an empty item rather than null, and the three queries below
        // return false or an empty path.
        if (cacheMap == null) { return CacheItem.empty(); }
        return cacheMap.getItem(fromUri);
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap == null) { return false; }
        return cacheMap.hasItem(fromUri);
    }

    public final boolean isStored(String fromUri) {
        if (cacheMap == null) { return false; }
        return cacheMap.isStored(fromUri);
    }

    public final String getPath(String fromUri) {
        return ((cacheMap == null) ? "" : cacheMap.getPath(fromUri));
    }

    /**
     * isCurrentFile compares the download's cache-filename tag with currentFile at the time the
     * result arrives. Each action is tested with its own if, and since the action strings differ,
     * at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.lagugeishaoffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = ((filename != null) && filename.equals(currentFile));
            if ("com.example.lagugeishaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagugeishaoffline.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0)
                        && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.lagugeishaoffline.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // The URL is added again so a download started elsewhere, such as in another
                    // instance, still counts as active here.
                    addActiveUrl(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.lagugeishaoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.lagugeishaoffline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.lagugeishaoffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.lagugeishaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagugeishaoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Applies the result to the current map: marks the item downloaded, sets its
                    // status and then fires the autoplay intent if one was requested.
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.lagugeishaoffline.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.lagugeishaoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagugeishaoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException error) {
                                    // the autoplay intent was cancelled; nothing to start
                                }
                            }
                        }
                        // This must be computed before the URL is removed below, because
                        // isDownloading reads the same set.
                        boolean decrement = (isCurrentFile || isDownloading(fromUri));
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) { activeUrls = null; }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads--;
                            // Clamping to zero keeps an extra end event from driving the count
                            // negative. The last download to end saves a dirty cache and removes
                            // the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, AudioCacheUpdater is given
                    // that file's name with the URI as KEY and the path as PATH. This also runs
                    // when the item was already applied to the current map above.
                    if (isCurrentFile == false) {
                        String toPath = intent.getStringExtra("com.example.lagugeishaoffline.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.example.lagugeishaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, including the
                                // autoplay ones, and then the three keys the updater needs are
                                // set.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.lagugeishaoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.lagugeishaoffline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.lagugeishaoffline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.example.lagugeishaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagugeishaoffline.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0)
                        && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.example.lagugeishaoffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.lagugeishaoffline.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.example.lagugeishaoffline.extra.TO_PATH");
                    String name = "";
                    // Shows only the last path segment, split on '/' or else '\'. For example,
                    // "/data/cache/song.mp3" gives "song.mp3", and a path with no separator is
                    // shown whole.
                    if (filePath != null) {
                        name = filePath;
                        int slash = filePath.lastIndexOf('/');
                        if (slash < 0) { slash = filePath.lastIndexOf('\\'); }
                        if (slash >= 0) { name = filePath.substring(slash+1); }
                    }
                    // Reuses the foreground notification's id, so each progress event redraws the
                    // same notification with the new byte counts.
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)(total), (int)(progress), false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.lagugeishaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagugeishaoffline.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0)
                    && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Only a download this service counted lowers the counter. A cancel for an
                    // unknown URL just sets the status.
                    if (isCurrentFile || isDownloading(fromUri)) {
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) { activeUrls = null; }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.lagugeishaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagugeishaoffline.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0)
                    && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A message from the downloader is sent with the file. Without one, the
                    // generic error broadcast is used.
                    String errorMessage = intent.getStringExtra("com.example.lagugeishaoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastFileError(fromUri, errorMessage);
                    } else { broadcastError(); }
                    // Same bookkeeping as a cancel: the URL is freed, the counter is lowered, and
                    // at zero the cache is saved if dirty and the foreground is left.
                    if (isCurrentFile || isDownloading(fromUri)) {
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A plain LOADED for currentFile makes the loaded map current. A
     * LOADED with MERGE_AND_DELETE folds another file's map into the current one and removes the
     * other file. Results for other pending loads only broadcast LOADED.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override

        public void onReceive(Context context, Intent intent) {
            String filename = null;
            String action = intent.getAction();
            if ("com.example.lagugeishaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.example.lagugeishaoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean deleteIt = false;
                    if (intent.getBooleanExtra("com.example.lagugeishaoffline.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap map = null;
                        // For currentFile itself no lookup is made, so nothing is merged and no
                        // LOADED is sent.
                        if (!(filename.equals(currentFile))) { map = getCacheMap(filename); }
                        if (map != null) {
                            map.deleteListener = mapListener;
                            map.statusListener = statusListener;
                            // The other file's map takes on the current entries through its merge
                            // and becomes the current map under currentFile's name.
                            if (map != cacheMap && cacheMap != null) { map.merge(cacheMap); }
                            cacheMap = map;
                            registerMap(currentFile, cacheMap);
                            // The other file is looked up in the app's private files directory and
                            // deleted there in the background. Its completion result is not used.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean deleted) {

                                    }
                                });
                                deleteTask.execute(path);
                            }
                            // The merged file is recorded as not found and dropped from the
                            // registry, so getCacheMap no longer returns it.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) { cacheMaps.remove(filename); }
                            deleteIt = true;
                        }
                        if (deleteIt) {
                            // Stamping activity marks the merged map dirty, so the next
                            // saveIfChanged writes it under currentFile.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) { queuedFile = ""; }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFile is cleared only after setCurrentFile, so that method's
                        // startLoad is refused instead of loading the same file again.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // Another file's map stays registered under its name for getCacheMap.
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.example.lagugeishaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.lagugeishaoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.lagugeishaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.example.lagugeishaoffline.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found. Otherwise an error
                // is broadcast if this was the pending load.
                if (intent.getBooleanExtra("com.example.lagugeishaoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.lagugeishaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.lagugeishaoffline.extra.FILENAME");
                // In merge mode load errors are ignored, and loadingFile is left as it is.
                if (!(intent.getBooleanExtra("com.example.lagugeishaoffline.extra.MERGE_AND_DELETE", false))) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Stores the flag under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences. apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The filename must be non-null, because its length is read before any other check. An empty
     * name returns false, as does a name that was never marked.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() <= 0) { return false; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) { return false; }
        notFound = prefs.getBoolean("notfound_" + filename, false);
        return notFound;
    }

    /**
     * Handles the updater's results for downloads tagged with another cache file. A SAVED result
     * fires autoplay and always broadcasts DOWNLOADED. All three outcomes lower the counter only
     * for URLs this service still holds as active.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagugeishaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagugeishaoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.lagugeishaoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.lagugeishaoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagugeishaoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException error) {
                                // the autoplay intent was cancelled; nothing to start
                            }
                        }
                    }
                    // The URL may already have been freed by the downloader receiver. In that case
                    // only the broadcast is sent and the counter is left alone.
                    boolean decrement = isDownloading(fromUri);
                    if (decrement) {
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) { activeUrls = null; }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else { broadcastDownloaded(fromUri, toPath); }
                }
            } else if ("com.example.lagugeishaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagugeishaoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel lowers the counter if the URL is still active, and sends nothing.
                    boolean decrement = isDownloading(fromUri);
                    if (decrement) {
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) { activeUrls = null; }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.lagugeishaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagugeishaoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // An error is handled like a cancel: no broadcast, only the active-URL and
                    // counter bookkeeping.
                    boolean decrement = isDownloading(fromUri);
                    if (decrement) {
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) { activeUrls = null; }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
