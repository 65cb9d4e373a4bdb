/*
 * Loads a saved audio cache map on the IntentService worker thread: load parses the file through
 * AudioCacheMap.read, onHandleIntent hands the map to AudioCacheService and reports the outcome by
 * local broadcast, and onDestroy sets the volatile cancelled flag that the worker checks after
 * parsing.
 */
package com.cynelor.lagugeishaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME, registers the map it holds under that name and broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the service was stopped meanwhile; each
 * echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.example.lagugeishaoffline.";
    private volatile boolean cancelled;

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    /**
     * Also used by AudioCacheUpdater; an unknown status name from Status.valueOf becomes an
     * IOException, so callers see one failure type for a damaged file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = load(this, filename);
            // A map read after the service was stopped is dropped, not registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(PREFIX + "extra.FILENAME", filename);
        resultIntent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
