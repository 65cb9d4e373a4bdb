package com.cynelor.lagugeishaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the context's theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The colour of the attribute, or -1 when the theme has none.
     */
    static int resolveColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // -1 is also opaque white (0xFFFFFFFF), so a white theme colour looks the same as no
        // colour.
        int color = a.getColor(0, -1);
        // The TypedArray is pooled and must not be used after recycle, so the value is read first.
        a.recycle();
        return color;
    }

    /**
     * The resource the attribute refers to, or 0 when the theme has none.
     */
    static int resolveResourceId(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    static Context wrap(Context context, int theme)
    {
        return new ContextThemeWrapper(context, theme);
    }

    static int getTextColor(Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour dimmed by the theme's disabled alpha, for indicators that are off.
     */
    static int getInactiveColor(Context context, int color)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 when the theme has no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps RGB and scales only alpha. For example, 0xFF000000 at 0.5 gives round(127.5) =
        // 128, so 0x80000000.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }
}
