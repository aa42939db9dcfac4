/*
 * Hosts an ad page in a WebView found inside the activity's header view, and counts the
 * impressions and clicks that the page's JavaScript reports. setup must run first; until it finds
 * the WebView, every other method does nothing. The lifecycle methods start and stop the page's
 * own timer through javascript: URLs. The bridge methods route each reported ad id to one
 * AdvStorage per id, which persists the counts and syncs them with the server.
 */
package com.dorlabex.vampire.de.droid.adv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;

public class AdvManager {

    private static final String TAG = AdvManager.class.getSimpleName();

    private WebView advWebView;

    private LongSparseArray<AdvStorage> cache = new LongSparseArray<>();

    @SuppressLint("SetJavaScriptEnabled")
    public void setup(Activity activity) {

        // Cleared first so that calling setup on an activity without the tagged view leaves the
        // manager disabled rather than bound to an earlier WebView.
        advWebView = null;

        View headerView = activity.findViewById(R.id.header);
        if (headerView != null) {
            final String tag = "advWebView";
            View webViewView = headerView.findViewWithTag(tag);

            if (webViewView != null) {

                advWebView = (WebView) webViewView;

                advWebView.getSettings().setJavaScriptEnabled(true);
                advWebView.getSettings().setSupportZoom(false);
                advWebView.getSettings().setBuiltInZoomControls(false);
                advWebView.setVerticalScrollbarOverlay(true);
                // Page scripts reach incrementImps and incrementClicks through the global object
                // named advManager.
                advWebView.addJavascriptInterface(this, "advManager");
                advWebView.setWebViewClient(new AdvWebViewClient(activity));

                Logger.logVerbose(TAG, "setup OK.");
            }
        }
    }

    private boolean isEnabled() {
        return advWebView != null;
    }

    public void onResume() {

        if (isEnabled()) {
            advWebView.onResume();
            // Runs after the WebView is resumed, so the page's interval restarts on a live view.
            advWebView.loadUrl("javascript:resetInterval()");

            Logger.logVerbose(TAG, "resumed.");
        }
    }

    public void onPause() {
        if (isEnabled()) {
            // The page's interval is stopped before the WebView itself is paused, while its
            // scripts can still run.
            advWebView.loadUrl("javascript:stopInterval()");
            advWebView.onPause();

            Logger.logVerbose(TAG, "paused.");
        }
    }

    public void reloadAdv() {
        if (isEnabled()) {
            Logger.logVerbose(TAG, "reloadAdv");

            final String url = MainActivity.baseUrl + "r?_r=advs";
            advWebView.loadUrl(url);
        }
    }

    public void unloadAdv() {
        if (isEnabled()) {
            Logger.logVerbose(TAG, "unloadAdv");
            advWebView.loadUrl("about:blank");
        }
    }

    /**
     * Keeps one AdvStorage per numeric id and creates it on first use. 0L is passed as the default
     * for text that does not parse, so all such ids share the storage for id 0.
     */
    private AdvStorage getStorageFromCache(String advIdStr) {

        long advid = MiscUtils.parseLongOrDefault(advIdStr, 0L);

        AdvStorage advStorage = cache.get(advid);
        if (advStorage == null) {
            advStorage = new AdvStorage(advid);
            cache.put(advid, advStorage);
        }

        return advStorage;
    }

    /**
     * Called from page JavaScript on the WebView's bridge thread, not the UI thread; AdvStorage
     * takes its own lock while counting.
     */
    @JavascriptInterface
    public void incrementImps(String advid) {
        Logger.logVerbose(TAG, "incrementImps " + advid);
        getStorageFromCache(advid).incrementImps();
    }

    @JavascriptInterface
    public void incrementClicks(String advid) {
        Logger.logVerbose(TAG, "incrementClicks " + advid);
       getStorageFromCache(advid).incrementClicks();
    }
}
