/*
 * Singleton that takes one snapshot of the default display's density and pixel size and converts
 * between dp and pixels. The snapshot is taken when the class is initialized, which requires
 * MyApplication.getInstance() to be set already; reset() takes a fresh one.
 */
package com.dorlabex.vampire.de.droid.misc;

import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenMetrics
{
    private final int densityDpi;
    private final int widthPixels;
    private final int heightPixels;
    
    private static ScreenMetrics instance = new ScreenMetrics();
    
    public static ScreenMetrics getInstance()
    {
        return instance;
    }
    
    public static void reset()
    {
        instance = new ScreenMetrics();
    }
    
    private ScreenMetrics()
    {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        final Display display = MyApplication.getInstance().getDisplay();
        display.getMetrics(displayMetrics);
        this.densityDpi = displayMetrics.densityDpi;
        this.widthPixels = displayMetrics.widthPixels;
        this.heightPixels = displayMetrics.heightPixels;
    }
    
    public int dpToPx(double dp)
    {
        // DENSITY_DEFAULT is 160, so 10 dp at 480 dpi gives floor(30.0) = 30 px; results are
        // floored, not rounded.
        return (int) Math.floor(densityDpi * dp / DisplayMetrics.DENSITY_DEFAULT);
    }
    
    public double pxToDp(double px)
    {
        // A zero density would divide by zero, so px is returned unchanged.
        if (densityDpi == 0)
        {
            return px;
        }
        return DisplayMetrics.DENSITY_DEFAULT * px / densityDpi;
    }
    
    public int getMinSize()
    {
        return Math.min(widthPixels, heightPixels);
    }
    
    public int getMaxSize()
    {
        return Math.max(widthPixels, heightPixels);
    }
}
