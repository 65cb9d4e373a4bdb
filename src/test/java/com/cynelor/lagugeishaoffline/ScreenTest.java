/*
 * Robolectric tests of the playlist screen Audio554540 as a user reaches it: taps and long presses
 * on list rows, the context menu dialog, options menu entries, and the toasts, icons and tints
 * these produce. Each test gets the screen from TestHost.startScreen, which waits until the list
 * has tracks and lays out the window so that rows have views. Playback only happens because
 * TestHost.pump hands the intents the screen starts to a live AudioService. setUp clears the
 * shared current playlist and TestHost's state, so every test begins from the screen's own three
 * tracks, Track 1 to Track 3.
 */
package com.cynelor.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen's jobs through Audio554540 as the app builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    /**
     * Some tests replace this after a finish or recreate, so that row, rowTitle, titles and select
     * act on the new instance.
     */
    private Audio554540 activity;

    @Before
    public void setUp()
    {
        // The current playlist is static and outlives a test (TrackInfoTest sets it in useTrack);
        // clearing it makes the screen load its own tracks again.
        Audio554540_PlaylistManager.setCurrentPlaylist(null);
        // Must run before any screen starts, so that the screen's binds reach the freshly created
        // AudioService and AudioCacheService.
        TestHost.setUp();
    }

    @Test
    public void opensWithTheTracksAndTheBarInTheThemeColours()
    {
        activity = TestHost.startScreen();
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++)
        {
            assertEquals("Track " + (i + 1), rowTitle(i));
        }
        assertEquals(activity.getString(R.string.Audio554540_activity_title), activity.getTitle());
        // The cast assumes the bar's background is a plain ColorDrawable; any other drawable fails
        // here with ClassCastException rather than an assertion.
        int barColour = ((ColorDrawable)activity.findViewById(R.id.music_controls).getBackground()).getColor();
        assertEquals(activity.getColor(R.color.primary), barColour);
        int textColour = activity.getColor(R.color.toolbar_text);
        assertEquals(textColour, ((TextView)activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // assertEquals relies on PorterDuffColorFilter comparing colour and mode, so the play icon
        // must be tinted with the toolbar text colour in SRC_IN mode.
        assertEquals(filter(textColour), ((ImageView)activity.findViewById(R.id.play)).getColorFilter());
    }

    @Test
    public void aTapOnARowPlaysIt()
    {
        activity = TestHost.startScreen();
        // Position 1 is the second row, so the service should end up on Track 2.
        row(1).performClick();
        AudioService service = TestHost.service(AudioService.class);
        // The start intent is only recorded by Robolectric; pumpUntil keeps delivering it and
        // idling for up to 10000 ms until the service reports playing.
        assertTrue(TestHost.pumpUntil(service::isPlaying, 10000));
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aLongPressShowsEveryEntryAndTheChoiceIsServed()
    {
        activity = TestHost.startScreen();
        // A remote track can be cached, so it also gets the download entries.
        TrackAdapter adapter = (TrackAdapter)activity.recyclerView.getAdapter();
        // The item goes straight into the adapter's list; without notifyDataSetChanged and layout,
        // position 3 would have no view holder and longPress(3) would throw.
        adapter.playlist.items.add(new AudioItem("http://localhost/remote.ogg", "Remote", "", AudioItem.TrackType.FILE));
        adapter.notifyDataSetChanged();
        TestHost.layout(activity);
        // The order of these ids matters, since the menu entries are compared as an ordered list.
        List<String> common = titles(R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share,
            R.string.audio_context_menu_play, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
            R.string.audio_context_menu_play_from_beginning);
        List<String> downloads = titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
            R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_delete_download);
        List<String> expected = new ArrayList<>(common);
        expected.addAll(downloads);
        // The remote row gets the common entries followed by the four download entries; dismissing
        // closes this menu before the next long press opens another.
        assertEquals(expected, entries(longPress(3)));
        ShadowDialog.getLatestDialog().dismiss();

        // Row 2 is a bundled track, so its menu is only the common entries.
        ListView menu = longPress(2);
        assertEquals(common, entries(menu));
        // Play, chosen in the menu, reaches onContextItemSelected and plays the row's track.
        int play = common.indexOf(activity.getString(R.string.audio_context_menu_play));
        // The click passes the Play entry's position and adapter id, as a real tap on that entry
        // would.
        menu.performItemClick(null, play, menu.getItemIdAtPosition(play));
        AudioService service = TestHost.service(AudioService.class);
        assertTrue(TestHost.pumpUntil(service::isPlaying, 10000));
        assertEquals("Track 3", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatChangeTheModeShowItAndSurviveARestart()
    {
        activity = TestHost.startScreen();
        ImageView shuffle = (ImageView)activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView)activity.findViewById(R.id.indicator_repeat);
        PorterDuffColorFilter on = filter(activity.getColor(R.color.toolbar_text));
        assertNotEquals(on, shuffle.getColorFilter());

        // Shuffle starts off (asserted above); one click turns it on, which shows a toast and
        // tints the icon.
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(on, shuffle.getColorFilter());
        // From the starting state, one click on repeat gives repeat-current-song with the
        // repeat-one icon.
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());

        // The submenu entries.
        select(R.id.repeat_mode_all);
        // The repeat_mode_all entry swaps in the plain repeat drawable and keeps the tint.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());
        // Shuffle is turned off and then on again, so the state checked after the restart was set
        // through the submenu.
        select(R.id.shuffle_mode_off);
        assertNotEquals(on, shuffle.getColorFilter());
        select(R.id.shuffle_mode_on);

        // A new activity is built, so shuffle on and repeat all must come back from state held
        // outside the old instance.
        activity.finish();
        activity = TestHost.startScreen();
        assertEquals(on, ((ImageView)activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        repeat = (ImageView)activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());
        // From repeat all, one click turns repeat off. Together with the first click this gives
        // the cycle off → one → all → off.
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying()
    {
        activity = TestHost.startScreen();
        row(0).performClick();
        // Share reports what is playing, so the test waits for playback before choosing it.
        assertTrue(TestHost.pumpUntil(TestHost.service(AudioService.class)::isPlaying, 10000));
        select(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is also passed as the failure message, so a mismatch shows the whole extra.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Track 1"));
    }

    @Test
    public void goToCurrentTrackShowsItsToast()
    {
        activity = TestHost.startScreen();
        // Nothing has played since setUp, so the entry can only toast that there is no current
        // track.
        select(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow()
    {
        activity = TestHost.startScreen();
        TrackAdapter adapter = (TrackAdapter)activity.recyclerView.getAdapter();
        // Rows 4 to 30 reuse one uri; only their titles differ, and rowTitle uses those titles to
        // tell the rows apart.
        for (int i = 3; i < 30; i++)
        {
            adapter.playlist.items.add(new AudioItem("track1.ogg", "Track " + (i + 1), "", AudioItem.TrackType.FILE));
        }
        adapter.notifyDataSetChanged();
        // This starts Track 27 directly by index, whether or not its row is on screen.
        activity.onTrackClick(26);
        assertTrue(TestHost.pumpUntil(TestHost.service(AudioService.class)::isPlaying, 10000));
        activity.layoutManager.scrollToPosition(0);
        TestHost.layout(activity);
        // Precondition: in the 800-pixel-high window the playing row must be off screen after
        // scrolling to the top, or the scroll below could not be seen.
        assertTrue(activity.layoutManager.findLastVisibleItemPosition() < 26);
        select(R.id.goto_current_track);
        TestHost.layout(activity);
        // rowTitle(26) only finds a view holder if that row was laid out, i.e. if the entry
        // scrolled the list to it.
        assertEquals("Track 27", rowTitle(26));
    }

    @Test
    public void aRotationBringsBackTheTitlesAndTheTrackInfoDialog()
    {
        // A controller is kept, instead of calling startScreen, so that recreate() can stand in
        // for a rotation; showsList does the waiting startScreen would do.
        ActivityController<Audio554540> controller = Robolectric.buildActivity(Audio554540.class).setup();
        activity = controller.get();
        showsList();
        row(0).performClick();
        assertTrue(TestHost.pumpUntil(TestHost.service(AudioService.class)::isPlaying, 10000));
        // The screen may open any descriptor for the asset; mapping all of them to "asset" lets
        // the metadata registered below be found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
        ListView menu = longPress(0);
        // Entry 0 of the menu is Track info, the first of the common entries.
        menu.performItemClick(null, 0, menu.getItemIdAtPosition(0));
        // The flag is polled because the info dialog appears only after the background lookup
        // finishes.
        assertTrue(TestHost.pumpUntil(() -> activity.showingTrackInfo, 10000));
        CharSequence barTitle = ((TextView)activity.findViewById(R.id.track_title)).getText();

        // After recreate the list is reloaded, and the new instance must restore the activity
        // title, the bar's track title and the info dialog.
        activity = controller.recreate().get();
        showsList();
        assertEquals(activity.getString(R.string.Audio554540_activity_title), activity.getTitle());
        assertEquals(barTitle.toString(), ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog shows the playlist title "Track 1", not the metadata title "Silence".
        assertEquals("Track 1", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
    }

    private void showsList()
    {
        // The adapter may be missing or empty until loading finishes, so both are checked.
        assertTrue(TestHost.pumpUntil(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() > 0, 10000));
        TestHost.layout(activity);
    }

    private View row(int position)
    {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // lay out first.
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position)
    {
        return ((TextView)row(position).findViewById(R.id.item_title)).getText().toString();
    }

    /** Long-presses a row and returns the list of the context menu that opens. */
    private ListView longPress(int position)
    {
        row(position).performLongClick();
        // The looper is idled so that the long press's dialog is created and registered before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> entries(ListView menu)
    {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
        {
            // Each adapter entry is a MenuItem; only its title is compared.
            entries.add(((MenuItem)menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return entries;
    }

    private List<String> titles(int... ids)
    {
        List<String> titles = new ArrayList<>();
        for (int id : ids)
        {
            titles.add(activity.getString(id));
        }
        return titles;
    }

    /** Chooses an entry of the options menu that the screen built. */
    private void select(int id)
    {
        // Calling onMenuItemSelected with FEATURE_OPTIONS_PANEL routes the item the way the
        // framework does, to the screen's options item handling.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        // The pump delivers any service start the entry caused and runs its posted work, such as
        // toasts.
        TestHost.pump();
    }

    private static PorterDuffColorFilter filter(int colour)
    {
        // SRC_IN keeps the icon's shape and replaces its colour, matching the mode the screen's
        // tints are compared against.
        return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN);
    }
}
