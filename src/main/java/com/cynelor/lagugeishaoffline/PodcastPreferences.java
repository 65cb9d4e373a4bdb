package com.cynelor.lagugeishaoffline;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
    /**
     * The mode is stored by its constant name in the default shared preferences. Without a stored
     * value, tracks are streamed.
     */
    static PlaybackMode getPlaybackMode(Context context)
    {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("playback_mode", null);
        // valueOf throws IllegalArgumentException for a stored string that names no constant, so
        // renaming a constant breaks stored values.
        return (mode == null) ? PlaybackMode.STREAM : PlaybackMode.valueOf(mode);
    }
}
