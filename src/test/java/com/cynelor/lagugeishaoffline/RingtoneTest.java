/*
 * Sets a track as ringtone, notification or alarm sound, both from the screen's context menu and
 * by starting SetRingtoneService directly. A Media provider under the media authorities records
 * each inserted row. Tests grant or deny the storage permission and the write-settings app op,
 * then follow the dialogs and permission requests the screen makes. They check the default URI
 * RingtoneManager reports, the row and copied file, the toasts for refused cases, and the
 * service's broadcasts for a downloaded and a missing file.
 */
package com.cynelor.lagugeishaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * The storage permission that is granted, denied, and compared against the screen's permission
     * request.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rows inserted into Media in order; the row at list index n has id n + 1.
     */
    private final List<ContentValues> rows = new ArrayList<>();
    /**
     * A new screen from setUp for each test.
     */
    private Audio554540 screen;

    /** The device's media provider, as far as the service and RingtoneManager use it. */
    public class Media extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        /**
         * The id is the list size after adding, so the first row gets 1 and its URI ends in /1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Undoes insert's numbering: id 1 reads rows.get(0).
         */
        @Override public String getType(Uri uri) { return rows.get((int)ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
    }

    @Before
    public void setUp()
    {
        TestHost.setUp();
        Media media = new Media();
        // One provider answers both authorities, so inserts and MIME lookups share the same rows
        // whichever one a URI uses.
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // Storage is granted by default; tests that need a refusal deny it again.
        shadowOf(app).grantPermissions(STORAGE);
        screen = TestHost.startScreen();
    }

    private void canWriteSettings(boolean allowed)
    {
        // The write-settings app op is what the screen's permission check meets here; MODE_ERRORED
        // refuses it.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group, int position)
    {
        // The item's id is the track position and its group is the kind of sound: 1 ringtone, 2
        // notification, 3 alarm, as the tests below use them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The screen must report the item as handled; the pump then runs the work it started.
        assertTrue(screen.onContextItemSelected(item));
        TestHost.pump();
    }

    private boolean isSet(int type, long timeoutMillis)
    {
        // Pumps the looper until RingtoneManager reports a default of that type or the timeout
        // passes.
        return TestHost.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, timeoutMillis);
    }

    /** The default is the row added last, for that kind, with its file in the type's folder. */
    private void assertSet(int type, String directory, String isKind)
    {
        assertTrue(isSet(type, 10000));
        // The default must point at the last row inserted, whose id equals the number of rows.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.size()), RingtoneManager.getActualDefaultRingtoneUri(app, type));
        ContentValues row = rows.get(rows.size() - 1);
        // The row carries the flag for this kind of sound set to true.
        assertTrue(row.getAsBoolean(isKind));
        // The first track, copied as track1.ogg into the public folder for its kind.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), "track1.ogg");
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(file.length() > 0);
    }

    @Test
    public void eachEntrySetsItsSound()
    {
        // Each selection inserts a new row, so assertSet checks the newest one each time.
        select(1, 0);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        select(2, 0);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        select(3, 0);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void writeSettingsAreAskedForFirst()
    {
        // The app op is refused before the menu entry is chosen, so the screen asks first.
        canWriteSettings(false);
        select(2, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
        // The positive button opens the system write-settings screen for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.pump();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // Nothing is set while that screen is open.
        assertFalse(isSet(RingtoneManager.TYPE_NOTIFICATION, 0));
        canWriteSettings(true);
        // Allowing the op and returning RESULT_OK lets the screen carry on with the notification
        // it was asked for.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void storageIsAskedForFirst()
    {
        shadowOf(app).denyPermissions(STORAGE);
        select(3, 0);
        // The request code is 3, the same number as the alarm group chosen.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertArrayEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertFalse(isSet(RingtoneManager.TYPE_ALARM, 0));
        shadowOf(app).grantPermissions(STORAGE);
        // Reporting the grant lets the screen carry on and set the alarm.
        screen.onRequestPermissionsResult(3, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void refusalSetsNothing()
    {
        shadowOf(app).denyPermissions(STORAGE);
        select(1, 0);
        // A denied storage request ends the first attempt.
        screen.onRequestPermissionsResult(1, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });

        // the settings screen comes back without the write-settings permission
        shadowOf(app).grantPermissions(STORAGE);
        // Storage is granted now, but the write-settings op is refused and the settings screen
        // returns RESULT_CANCELED.
        canWriteSettings(false);
        select(1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.pump();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(isSet(RingtoneManager.TYPE_RINGTONE, 1000));
        // Neither attempt inserted a row.
        assertTrue(rows.isEmpty());
    }

    @Test
    public void liveStreamIsRefused()
    {
        AudioItem item = ((TrackAdapter)screen.recyclerView.getAdapter()).playlist.getItem(1);
        // Track 1 temporarily becomes a stream and is put back once select has pumped the request
        // through.
        item.type = AudioItem.TrackType.STREAM;
        select(2, 1);
        item.type = AudioItem.TrackType.FILE;
        // The toast names the kind of sound that could not be set.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertFalse(isSet(RingtoneManager.TYPE_NOTIFICATION, 1000));
    }

    @Test
    public void noExternalStorageIsRefused()
    {
        // With external storage removed, the screen refuses with a toast and sets nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        assertFalse(isSet(RingtoneManager.TYPE_RINGTONE, 1000));
    }

    private List<String> start(String uri)
    {
        // Both result broadcasts are recorded, and the list is returned after the first arrives or
        // 10 seconds pass.
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) { actions.add(intent.getAction()); }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        // Only the item's location varies between callers; folder and ringtone type are fixed.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Song", "", AudioItem.TrackType.FILE));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio554540");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        TestHost.pumpUntil(() -> !actions.isEmpty(), 10000);
        return actions;
    }

    @Test
    public void remoteFileIsDownloaded() throws Exception
    {
        // Port 0 lets the system choose a free local port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.ogg", exchange -> {
            // A content length of 5 matches the five bytes written below.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("audio".getBytes());
            exchange.close();
        });
        server.start();
        // The download succeeds and the file is stored under the ringtones folder with the URL's
        // last path segment as its name.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, start("http://127.0.0.1:" + server.getAddress().getPort() + "/song.ogg").get(0));
        server.stop(0);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "song.ogg");
        // The stored file holds exactly the bytes the server sent.
        assertEquals("audio", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void missingAudioGivesError()
    {
        // A location the service cannot read gives ERROR as the first broadcast and leaves no
        // default ringtone.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, start("missing.ogg").get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
