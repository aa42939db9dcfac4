/*
 * Static helpers shared across the app: WebView loading on the UI thread, URL decoding, SHA-1 and
 * hex encoding, lenient number parsing, random ints, intent-based launching, and string resources.
 * Several helpers reach the application context through MyApplication.getInstance(), so they only
 * work after the application's onCreate has run.
 */
package com.dorlabex.vampire.de.droid.misc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.dorlabex.vampire.de.droid.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("unused")
public final class MiscUtils
{
    private static final String TAG = MiscUtils.class.getName();
    
    /**
     * WebView calls must run on the UI thread, so the load is posted there; SoundManager's
     * download callbacks use this to call page JavaScript. A null activity makes this a no-op, and
     * the WebView is checked when the task runs rather than when it is posted.
     */
    public static void loadUrlOnUiThread(final MainActivity activity,
            final String url)
    {
        if (activity == null)
        {
            return;
        }
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (activity.getWebView() == null)
                {
                    return;
                }
                
                activity.getWebView().loadUrl(url);
            }
        });
    }
    
    /**
     * Decodes percent escapes and '+' as UTF-8; if the charset is reported unsupported, the input
     * is returned unchanged.
     */
    public static String urlDecode(String urlString)
    {
        String ret = urlString;
        try
        {
            ret = URLDecoder.decode(urlString, "UTF-8");
        } catch (final UnsupportedEncodingException e)
        {
            Log.v(TAG, "", e);
        }
        return ret;
    }
    
    public static boolean isEmpty(final String value)
    {
        return value == null || "".equals(value);
    }
    
    /**
     * Returns the SHA-1 as 40 uppercase hex characters; "SHA" is the standard JCA alias for SHA-1.
     */
    public static String sha1(final String src)
    {
        try
        {
            final MessageDigest md = MessageDigest.getInstance("SHA");
            Log.v(TAG, md.getAlgorithm());
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on that charset.
            md.update(src.getBytes());
            return toHexString(md.digest());
        } catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public static String toHexString(final byte[] bytes)
    {
        final StringBuilder buffer = new StringBuilder();
        for (final byte element : bytes)
        {
            // Each byte becomes exactly two uppercase digits: the signed byte -1 is shifted by 256
            // to 255, giving "FF", and 10 gives "A", which is padded to "0A".
            int v = element;
            if (v < 0)
            {
                v = 256 + v;
            }
            String tmp = Integer.toHexString(v).toUpperCase(Locale.US);
            if (tmp.length() == 1)
            {
                // Adding the int 0 to the string prefixes the character '0'.
                tmp = 0 + tmp;
            }
            buffer.append(tmp);
        }
        return buffer.toString();
    }
    
    /**
     * Shared generator seeded from the clock when the class loads; nextRandomInt returns 0 to
     * max-1 and throws for max <= 0.
     */
    private static final Random random = new Random(
            System.currentTimeMillis());
    
    public static int nextRandomInt(final int max)
    {
        return random.nextInt(max);
    }
    
    public static int parseIntOrDefault(final String src,
            final int defaultValue)
    {
        // Parses as a long and then narrows, so values outside the int range wrap: "4294967297"
        // gives 1.
        return (int) parseLongOrDefault(src, defaultValue);
    }
    
    public static long parseLongOrDefault(final String src, long defaultValue)
    {
        long ret = defaultValue;
        // Null or empty input returns the default without logging. Unparseable text is logged at
        // error level and also returns the default, so "12a" with default 5 gives 5.
        if (src != null && !src.equals(""))
        {
            try
            {
                ret = Long.parseLong(src);
            } catch (final Exception e)
            {
                Log.e(TAG, "", e);
            }
        }
        return ret;
    }
    
    public static float parseFloatOrDefault(final String src,
            final float defaultValue)
    {
        // Parses as a double and then narrows to float, so digits beyond float precision are lost.
        return (float) parseDoubleOrDefault(src, defaultValue);
    }
    
    public static double parseDoubleOrDefault(final String src,
            double defaultValue)
    {
        double ret = defaultValue;
        if (src != null && !src.equals(""))
        {
            try
            {
                ret = Double.parseDouble(src);
            } catch (final Exception e)
            {
                Log.e(TAG, "", e);
            }
        }
        return ret;
    }
    
    private static final DecimalFormat decimalFormat = new DecimalFormat(
            "0.######");
    
    public static void openUrl(final Activity activity, final String url)
    {
        final Uri uri = Uri.parse(url);
        final Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }
    
    public static boolean isAppInstalled(final String packagename)
    {
        // Only activities that answer a launcher MAIN intent are searched, so a package is
        // reported installed only if it has a launchable activity.
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final PackageManager packageManager = MyApplication.getInstance()
                .getPackageManager();
        final List<ResolveInfo> ri = packageManager
                .queryIntentActivities(mainIntent, 0);
        for (final ResolveInfo resolveInfo : ri)
        {
            if (resolveInfo.activityInfo.packageName.equals(packagename))
            {
                return true;
            }
        }
        return false;
    }
    
    public static void startActivityByClassName(final Activity activity,
            final String packageName, final String className)
    {
        final Intent intent = new Intent();
        intent.setClassName(packageName, className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    
    /**
     * Returns the text after the first match: substringAfter("a=b=c", "=") gives "b=c". Returns
     * null if string is null or does not contain searchString.
     */
    public static String substringAfter(final String string,
            final String searchString)
    {
        String ret = null;
        if (string != null)
        {
            final int index = string.indexOf(searchString);
            if (index >= 0)
            {
                ret = string.substring(index + searchString.length());
            }
        }
        return ret;
    }
    
    /**
     * Reads from the application's resources, so no Activity is needed; getStringRes is an alias.
     */
    public static String getString(final int id)
    {
        final Resources resources = MyApplication.getInstance().getResources();
        return resources.getString(id);
    }
    
    public static String getStringRes(final int id)
    {
        return getString(id);
    }
}
