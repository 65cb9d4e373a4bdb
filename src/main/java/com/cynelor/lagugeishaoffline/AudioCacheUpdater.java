package com.cynelor.lagugeishaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, saves it and broadcasts SAVED, ERROR or CANCELLED with
 * the request's extras (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.example.lagugeishaoffline.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it has to go to the foreground at once
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns at once with no broadcast.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) { return; }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            // the file's map is used as registered, else read from the file, else started anew
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A file that is no saved map throws IOException and ends as ERROR with
                    // nothing saved; only a missing file starts a new map.
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is kept, since the folder comes from getFolder. PATH must
            // be present; new File(null) throws.
            map.setFilename(key, new File(intent.getStringExtra(PREFIX + "extra.PATH")).getName());
            map.setDownloaded(key, true);
            // The status is set last, so a listener on a registered map finds the file name and
            // merged flag already set and isStored true.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            File temp = AudioCacheSaver.writeTemp(this, filename, map);
            // Checked after writing; the temporary file is deleted and the old file is left as it
            // was.
            if (cancelled) {
                temp.delete();
                result = "CANCELLED";
            } else if (temp.renameTo(getFileStreamPath(filename))) {
                result = "SAVED";
            }
        } catch (IOException e) {
            // reported as ERROR
        }
        // All the request's extras, KEY and PATH among them, are copied onto the result.
        Intent resultIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result).putExtras(intent);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
