/*
 * Stops link clicks from navigating the ad WebView. http and https URLs go to MiscUtils.openUrl
 * with the host activity, and all other URLs get the default WebView handling.
 */
package com.dorlabex.vampire.de.droid.adv;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;

public class AdvWebViewClient extends WebViewClient {

    private static final String TAG = AdvWebViewClient.class.getSimpleName();

    private Activity activity;

    public AdvWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Logger.logVerbose(TAG, "shouldOverrideUrlLoading: " + url);

        if (url.startsWith("http://") || url.startsWith("https://")) {

            Logger.logVerbose(TAG, "http or https -> open browser.");
            MiscUtils.openUrl(activity, url);
            // Returning true tells the WebView the load is handled, so the ad page stays in place.
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
