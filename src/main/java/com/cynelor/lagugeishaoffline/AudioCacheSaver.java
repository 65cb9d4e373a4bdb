package com.cynelor.lagugeishaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file and broadcasts SAVED, ERROR,
 * or CANCELLED when the service was stopped before the file was replaced.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.example.lagugeishaoffline.";
    private volatile boolean cancelled;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /**
     * The foreground notification of the saver and the updater, on the channel that
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        // The channel id must match the one AudioCacheService creates; the updater shares this
        // notification.
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).setShowWhen(false).build();
    }

    /**
     * Writes the map to a temporary file, so a failed or cancelled save leaves the old file whole.
     */
    static File writeTemp(Context context, String filename, AudioCacheMap map) throws IOException {
        // The temporary file sits beside the target in the app's private folder, so renameTo stays
        // within one file system.
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            map.write(out);
        }
        return temp;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it has to go to the foreground at once
        startForeground(R.id.audio_cache_save_notification, notification(this));
        // Foreground comes before the intent is queued; the system requires it soon after
        // startForegroundService.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // null when no map is registered under the name; nothing is written and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                File temp = writeTemp(this, filename, map);
                // Checked after writing; the temporary file is deleted so the old file stays in
                // place.
                if (cancelled) {
                    temp.delete();
                    result = "CANCELLED";
                } else if (temp.renameTo(getFileStreamPath(filename))) {
                    result = "SAVED";
                }
            }
        } catch (IOException e) {
            // reported as ERROR
        }
        Intent resultIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // The notification is removed after each intent; the IntentService stops itself once its
        // queue is empty.
        stopForeground(true);
    }
}
