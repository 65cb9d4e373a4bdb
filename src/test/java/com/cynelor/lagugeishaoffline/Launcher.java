package com.cynelor.lagugeishaoffline;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric (README: mvn -q test -Dtest=Launcher): opens the screen, lets the
 * playlist manager expand the list, taps the first row and prints what the screen shows. Its name
 * matches no test pattern, so the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start()
    {
        TestHost.setUp();
        Audio554540 activity = TestHost.startScreen();
        RecyclerView list = activity.recyclerView;
        // Tapping a row starts it playing, and the pause button only shows once playback has
        // begun, so the wait below is on that button.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestHost.pumpUntil(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE, 10000);
        // Lays the screen out again, so the rows and times read below come from after playback
        // started.
        TestHost.layout(activity);
        StringBuilder screen = new StringBuilder("== " + activity.getTitle() + " ==\n");
        // Only the rows the list has laid out as children are printed, not every item in the
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            screen.append("  ").append(((TextView)list.getChildAt(i).findViewById(R.id.item_title)).getText()).append('\n');
        }
        screen.append("Now: ").append(text(activity, R.id.track_title)).append("  ")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n')
                .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "[pause] shows: playing\n" : "[play] shows: not playing\n");
        System.out.print(screen);
    }

    private static CharSequence text(Audio554540 activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText();
    }
}
