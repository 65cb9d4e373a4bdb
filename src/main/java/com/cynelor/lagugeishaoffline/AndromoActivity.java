package com.cynelor.lagugeishaoffline;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. A subclass supplies its layout, title and parent screens through the
 * hooks below; the bar's colours reach it through onToolbarSwatchReady once its views exist.
 */
public abstract class AndromoActivity extends Activity
{
    /**
     * Tells whether a parent screen can be reached: one named in getParentClassNamesArray that is
     * not the activity itself.
     */
    public static class NavigationHelper
    {
        /**
         * True as soon as one entry is a non-empty name that, prefixed with the package, differs
         * from the activity's own class name; an empty array gives false.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray())
            {
                if (name != null && name.length() > 0 && !activity.getClass().getName().equals(prefix + name))
                {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the views exist, with the bar's colour (-1 for none) and its text colour.
     */
    protected abstract void onToolbarSwatchReady(int rgbColor, int textColor);

    /**
     * Sets the subclass's layout; called from onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is set first; the up arrow is shown only when the toolbar is enabled and the
        // theme gives the window a bar, as getActionBar returns null otherwise.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Here the subclass has built its views, so the bar's colours can be applied to them.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.wrap(this, theme)) : -1);
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Routed to the custom hook, so subclasses override that one; the default null keeps
        // nothing across a configuration change.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    /**
     * Called by the ad helper when a delayed ad may be loaded.
     */
    public void onDelayedAdLoad()
    {
    }
}
