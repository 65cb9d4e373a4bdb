/*
 * Stand-in (stubs/) for the app's door to an ad service, which is not rebuilt here: it shows no
 * ad and keeps no session.
 */
package com.cynelor.lagugeishaoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper
{
    public static void loadBanner(Activity activity, LinearLayout adLayout)
    {
    }

    public static void resetSession()
    {
    }
}
