package com.cynelor.lagugeishaoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in R.array.activity_000_classes.
 */
final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * The label of the screen at that index, or the app's label for -1 or an unknown screen.
     */
    static String get(Context context, int activityIndex)
    {
        PackageManager pm = context.getPackageManager();
        if (activityIndex >= 0)
        {
            // The index must lie within R.array.activity_000_classes, whose entries are class
            // names relative to the package, e.g. "Main" gives "<package>.Main".
            String name = context.getPackageName() + "." + context.getResources().getStringArray(R.array.activity_000_classes)[activityIndex];
            try
            {
                return pm.getActivityInfo(new ComponentName(context.getPackageName(), name), 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
