/*
 * Stand-in (stubs/) for the support library's shrunk menu-item helper android.support.v4.view.g,
 * which no registry serves: b expands and a collapses a menu item's action view, handing on to
 * android.view.MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
    public static boolean b(MenuItem item)
    {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item)
    {
        return item.collapseActionView();
    }
}
