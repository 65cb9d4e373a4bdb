/*
 * Handles one request per intent on the worker thread: copyAudio writes the track into the public
 * folder for the sound type, the old MediaStore row for that path is deleted, a new row is
 * inserted with the matching IS_ flag, and its uri becomes the default for the type. A handled
 * request ends in one local broadcast, RINGTONE_SET on success or ERROR with a message when an
 * IOException or RuntimeException occurs.
 */
package com.cynelor.lagugeishaoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as ringtone, notification sound or alarm, as Audio554540.setAsSound asks: the
 * audio is copied to the public Ringtones, Notifications or Alarms folder, added to MediaStore as
 * that kind of sound and made the default. The work runs on the IntentService's worker thread.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.cynelor.lagugeishaoffline.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.cynelor.lagugeishaoffline.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.cynelor.lagugeishaoffline.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Set to the exception's toString, so it names the exception class as well as its message.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.cynelor.lagugeishaoffline.SetRingtoneService.ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "com.cynelor.lagugeishaoffline.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.cynelor.lagugeishaoffline.SetRingtoneService.ERROR";

    /**
     * Obtained in onCreate, which runs before any onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // the delivered Intent may be null
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as the success broadcast and is replaced by the error one in the catch.
        Intent resultIntent = new Intent(BROADCAST_RINGTONE_SET);
        try {
            File file = copyAudio(item, folder, type);

            // An older row for the same file is replaced, since MediaStore keeps one row per path.
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // At most one of the three flags is true; a type other than ringtone, notification or
            // alarm marks none and is copied into the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null uri means the row was not added, which is reported as an error.
            if (uri == null) {
                throw new IOException("MediaStore did not add " + file);
            }

            // setActualDefaultRingtoneUri fails quietly, so the setting is read back.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Comparing with the setting as read back turns a silent failure into ERROR.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("The default sound was not changed to " + uri);
            }
        }
        catch (IOException | RuntimeException ex) {
            ex.printStackTrace();

            resultIntent = new Intent(BROADCAST_ERROR);
            resultIntent.putExtra(EXTRA_ERROR_MESSAGE, ex.toString());
        }
        // The category is added on both paths, so a receiver's filter must list CATEGORY_DEFAULT
        // to match.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Copies the bundled file from assets/<folder>/<uri>, a downloaded remote track from the
     * offline cache, or else the remote file itself, into the public folder of the sound type.
     */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        // Ringtones is the folder unless the type is notification or alarm.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The target keeps the last path segment of the uri, so "tracks/song.mp3" becomes
        // "song.mp3" and an existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        // The cache map may be null; a remote track is then fetched from the network.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        HttpURLConnection connection = null;
        InputStream in;
        // Sources are tried in order: bundled asset, then the cached download, then the remote
        // uri.
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        }
        else if (cacheMap != null && cacheMap.isStored(item.uri)) {
            in = new FileInputStream(cacheMap.getPath(item.uri));
        }
        else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Disconnected here because this throw comes before the try whose finally would do
                // it.
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }

        // The finally below closes the input even when opening the output file fails.
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }
}
