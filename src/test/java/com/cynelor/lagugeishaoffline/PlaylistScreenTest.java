/*
 * Starts Audio554540 through TestHost and records which playlist broadcasts the manager sends
 * while the screen runs, keeping only each action's last part in heard. One test checks the
 * broadcast order on a first start, with no file, against a second start that finds the file.
 * Another checks that the refresh menu item shows its action view while a new expand and save run.
 * The last checks that the previous, next, repeat and shuffle buttons change the adapter's
 * playlist directly when AudioService cannot be bound.
 */
package com.cynelor.lagugeishaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist jobs as the screen drives Audio554540_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Short action names in arrival order. JUnit makes a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp()
    {
        TestHost.setUp();
        // Without a current playlist, the screen's first start has nothing in memory to reuse.
        Audio554540_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" })
        {
            filter.addAction(Audio554540_PlaylistManager.getPackagePrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps the text after the last dot, so "...broadcast.PLAYLIST_SAVED" is recorded
                // as "PLAYLIST_SAVED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private boolean saved()
    {
        return heard.contains("PLAYLIST_SAVED");
    }

    @Test
    public void firstStartExpandsAndSavesAndTheNextStartLoads()
    {
        Audio554540 first = TestHost.startScreen();
        // The three rows are already there when startScreen returns.
        assertEquals(3, first.recyclerView.getAdapter().getItemCount());
        // Saving is the last step on both starts, so waiting for it means the sequence is
        // complete.
        assertTrue(TestHost.pumpUntil(this::saved, 10000));
        // With no file, the load fails, the expand builds the tracks and the save writes them, in
        // that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(app.getFileStreamPath("Audio554540_playlist.json").exists());

        heard.clear();
        // Started on the same app storage, so it finds the file the first screen saved.
        Audio554540 second = TestHost.startScreen();
        assertEquals(3, second.recyclerView.getAdapter().getItemCount());
        assertTrue(TestHost.pumpUntil(this::saved, 10000));
        // This time the load succeeds, no expand follows, and the run still ends in a save.
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner()
    {
        Audio554540 activity = TestHost.startScreen();
        // Waits for the startup save and clears heard, so only broadcasts caused by refresh are
        // counted.
        assertTrue(TestHost.pumpUntil(this::saved, 10000));
        heard.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Calls the screen's handler directly, as a tap on the menu item would.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, refresh);
        // The expanded action view is the spinner, shown while the expand runs and collapsed once
        // the save is done.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(TestHost.pumpUntil(this::saved, 10000));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(!refresh.isActionViewExpanded());
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void previousAndNextWithoutTheServiceMoveTheSelectedRow()
    {
        // Binding to AudioService fails, so the buttons below act on the adapter's playlist
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        Audio554540 activity = TestHost.startScreen();
        Playlist playlist = ((TrackAdapter)activity.recyclerView.getAdapter()).playlist;
        playlist.setCurrentIndex(2);
        // Two taps from the starting mode reach ALL_TRACKS, as the assertion proves.
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // With ALL_TRACKS, next at index 2 wraps to 0 and prev wraps back to 2.
        click(activity, R.id.next);
        assertEquals(0, playlist.getCurrentIndex());
        click(activity, R.id.prev);
        assertEquals(2, playlist.getCurrentIndex());
        // A third tap leaves ALL_TRACKS, and next at the last index then stays at 2.
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.next);
        assertEquals(2, playlist.getCurrentIndex());
        // Only the row at the current index has a bold title.
        assertTrue(bold(activity, 2) && !bold(activity, 0));

        click(activity, R.id.indicator_shuffle);
        // Position of the current track in the new shuffle order.
        int at = playlist.shuffleOrder.indexOf(playlist.getCurrentIndex());
        click(activity, R.id.next);
        // Positions 0 and 1 have a successor in the three-entry order. At position 2 next moves
        // nowhere, and the current track is still 2.
        if (at < 2)
        {
            assertEquals(playlist.shuffleOrder.get(at + 1).intValue(), playlist.getCurrentIndex());
        }
        else
        {
            assertEquals(2, playlist.getCurrentIndex());
        }
    }

    private static void click(Audio554540 activity, int id)
    {
        activity.findViewById(id).performClick();
    }

    private static boolean bold(Audio554540 activity, int position)
    {
        // Lays the list out so the view holder for the position is bound before its title is read.
        TestHost.layout(activity);
        Typeface typeface = ((TextView)activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_title)).getTypeface();
        // A null typeface counts as not bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }
}
