/*
 * Static wrappers over android.util.Log at verbose and warning level, each returning Log's result,
 * the number of bytes written.
 */
package com.dorlabex.vampire.de.droid.misc;

import android.util.Log;

public class Logger
{
    public static int logVerbose(final String tag, final String msg)
    {
        return Log.v(tag, msg);
    }
    
    public static int logVerboseThrowable(final String tag, final String msg,
            final Throwable tr)
    {
        return Log.v(tag, msg, tr);
    }
    
    public static int logWarnThrowable(final String tag, final String msg,
            final Throwable tr)
    {
        return Log.w(tag, msg, tr);
    }
}
