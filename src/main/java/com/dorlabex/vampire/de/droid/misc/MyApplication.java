/*
 * Application subclass that enables MultiDex and keeps a static reference to itself, set in
 * onCreate. Code without a Context uses that reference to reach resources, system services and the
 * default display; getInstance returns null until onCreate has run.
 */
package com.dorlabex.vampire.de.droid.misc;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.view.Display;
import android.view.WindowManager;

public class MyApplication extends MultiDexApplication
{
    private static MyApplication instance;
    
    public static MyApplication getInstance()
    {
        return instance;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }
    
    public Display getDisplay()
    {
        final WindowManager windowManager = (WindowManager)this
                .getSystemService(WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }
    
    @Override
    protected void attachBaseContext(final Context base)
    {
        super.attachBaseContext(base);
        // MultiDex.install has to run in attachBaseContext, before any class from a secondary dex
        // file is loaded.
        MultiDex.install(this);
    }
}
