package com.cynelor.lagugeishaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every interval on the main thread while running is set. The owner starts it by
 * posting task and setting running, and stops it by removing task and clearing running.
 */
final class Blinker
{
    /**
     * Every post goes through this handler, so the runnable always runs on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    boolean running;
    final Runnable task;

    Blinker(final Runnable runnable)
    {
        this.task = new Runnable()
        {
            @Override
            public void run()
            {
                runnable.run();
                // Read after the runnable has run, so clearing running, even from inside the
                // runnable, ends the repeat.
                if (running)
                {
                    // Reposts this same Runnable, which is task, so handler.removeCallbacks(task)
                    // cancels the pending run.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
