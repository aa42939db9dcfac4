/*
 * Links the WebView page and the activity after each page load. The ad header is first shown or
 * hidden based on the URL, then the page's own mustHideAd() and getAppListAndroid() functions are
 * called, and their answers return through setValue and procApp. procApp replies with one 0/1 flag
 * per app name. Calls from the page arrive off the UI thread, so their view and WebView work is
 * posted with runOnUiThread.
 */
package com.dorlabex.vampire.de.droid;

import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.dorlabex.vampire.de.droid.misc.MiscUtils;

class JavaScriptInterface  {
	private final String tag = this.toString();

    private final MainActivity activity;
	public JavaScriptInterface(final MainActivity activity) {
        this.activity = activity;
	}

    public void onPageFinished(final String url) {
		// Registered again on every page load; a page sees the bridges that were added before it loaded.
		activity.getWebView().addJavascriptInterface(this, "jsif");

		// The URL check runs first; the page's mustHideAd() can then only hide the ad, never show
		// it, because setValue acts only on "true".
		controllAd(url);
		controllApp();

	}

    private void controllApp() {
        activity.getWebView().loadUrl("javascript:jsif.procApp(getAppListAndroid())");
    }

    @JavascriptInterface
    public void procApp(final String apps) {
        if (!MiscUtils.isEmpty(apps)) {
            final StringBuilder sb = new StringBuilder();
            // For example, "a,b" with only b installed builds "0,1,", and the trailing comma is
            // removed below.
            for (String app : apps.split(",")) {
                sb.append(MiscUtils.isAppInstalled(app) ? "1" : "0").append(",");
            }
            sb.deleteCharAt(sb.length() - 1);

            loadUrlOnUIThread("javascript:procApp('" + sb.toString() + "')");
        }
    }

    private void loadUrlOnUIThread(final String url) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWebView().loadUrl(url);
                }
            });
        }
    }

	private void controllAd(final String url) {
		final boolean mustHideAd = mustHideAd(url);
		setVisibilityForAdBanner(mustHideAd ? View.GONE : View.VISIBLE);

		activity.getWebView().loadUrl("javascript:jsif.setValue(mustHideAd())");
	}
	
	@JavascriptInterface
	public void setValue(final String value) {
		Log.v(tag, "setValue(): value = " + value);
		
		if ("true".equals(value) && activity != null) {
			activity.runOnUiThread(new Runnable(){
			    @Override
			    public void run() {
			        setVisibilityForAdBanner(View.GONE);
			    }
			});
		}
	}
	
	/**
	 * Visibility changes and the ad is reloaded or unloaded only when the state differs, so
	 * repeated page loads do not reload an ad that is already showing.
	 */
	private void setVisibilityForAdBanner(final int visibility) {

		final View view = activity.findViewById(R.id.header);

		if (visibility != view.getVisibility()) {
			view.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                activity.getAdvManager().reloadAdv();
            } else {
                activity.getAdvManager().unloadAdv();
            }
		}
	}
	
	/*
	 * 広告を出すか出さないかの判定
	 */
	private boolean mustHideAd(final String url) {
        boolean mustHide = false;
        // A null or empty URL keeps the ad shown.
        if (!MiscUtils.isEmpty(url)) {
            // The root page matches only on exact equality with MainActivity.baseUrl, while the
            // other cases match their _r= marker anywhere in the URL.
            if (MainActivity.baseUrl.equals(url)) {
                // ルートページ
                mustHide = true;
            } else if (url.indexOf("_r=scenario_top") >= 0) {
                // シナリオトップ
                mustHide = true;
            } else if (url.indexOf("_r=love_anim") >= 0) {
                mustHide = true;
            } else if (url.indexOf("_r=gacha_anim") >= 0) {
                // ガチャ
                mustHide = true;
            } else if (url.indexOf("_r=renzoku_top") >= 0) {
                mustHide = true;
            } else if (url.indexOf("_r=prologue") >= 0) {
                // プロローグ
                mustHide = true;
            } else if (url.indexOf("_r=demo") >= 0) {
                // デモ
                mustHide = true;
            } else if (url.indexOf("_r=kisekae_movie") >= 0) {
                // きせかえ動画
                mustHide = true;
            } else if (url.indexOf("_r=my_page") >= 0) {
                // マイページ
                mustHide = true;
            }

        }
        return mustHide;
    }

    @JavascriptInterface
    public void log(String text) {
        Log.v(tag, text);
    }
}
