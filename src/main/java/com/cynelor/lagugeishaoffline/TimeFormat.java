/*
 * Turns a millisecond count into a clock-style text for playback times.
 */
package com.cynelor.lagugeishaoffline;

import java.util.Locale;

final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    static String format(int milliseconds)
    {
        // A negative input becomes zero. The division drops leftover milliseconds, so 3,723,999 ms
        // gives 3723 s, which is 1 h, 2 min and 3 s, shown as 1:02:03.
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
