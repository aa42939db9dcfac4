/*
 * Drives Tapjoy SDK content from a WebView game page. At application start it connects with an iap
 * segmentation flag, sets the user ID and sends a prepare-only "out_of_ticket" event. After a page
 * loads, the page script is asked whether to show a message. A "1" answer shows the stored
 * prepared event or, if none is stored, sends a self-presenting one. Each showing sends a new
 * prepare, so the cycle repeats, and URL hooks map three path markers to an engagement action, the
 * offer wall or a redirect.
 */
package com.dorlabex.vampire.de.droid.trackings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.misc.MyApplication;
import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;

import java.util.Hashtable;

/**
 * Connects the Tapjoy SDK to the app's tracking hooks. It holds at most one prepared
 * "out_of_ticket" event, which is stored when a prepare send succeeds and cleared once it is shown.
 */
public class Tapjoy implements TrackingListener, TJEventCallback {

    /**
     * Each path constant is matched as a substring anywhere in the URL, not as a whole path.
     */
    public static final String PATH_TAPJOY_OPEN = "opentapjoypage";
    private static final String PATH_TAPJOY_PPE = "tapjoy_ppe=1";
    private static final String PATH_TAPJOY_DISABLE = "r?_p=views&_r=tapjoy_disable";
    private static final String PATH_TAPJOY_ENTER = "r?_p=views&_r=tapjoy_enter";

    /**
     * Resolved once, when the class is initialized, through MiscUtils string resources.
     */
    private static final String TAPJOY_APP_ID = MiscUtils.getStringRes(R.string.tapjoy_app_id);
    private static final String TAPJOY_SEC_ID = MiscUtils.getStringRes(R.string.tapjoy_sec_id);
    private static final String TAPJOY_ENGAGEMENT_ID = MiscUtils.getStringRes(R.string.tapjoy_engagement_id);

    /**
     * Object's identity-based toString gives each instance its own log tag.
     */
    private final String tag = toString();

    private TJEvent preparedEvent;
    /**
     * Kept only so sendEventCompleted can tell, by reference, a self-presenting event from a
     * prepare-only one.
     */
    private TJEvent autoPresentEvent;

    @Override
    public void onApplicationStart(Activity activity) {

        TapjoyLog.enableLogging(true);
        TapjoyConnect.enableLogging(true);

        Hashtable<String, Object> segmentation = new Hashtable<>();
        segmentation.put("iap", false);

        Hashtable<String, Object> flags = new Hashtable<>();
        flags.put("segmentation_params", segmentation);
        TapjoyConnect.requestTapjoyConnect(getContext(), TAPJOY_APP_ID, TAPJOY_SEC_ID, flags);

        TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
            public void getUpdatePoints(String currencyName, int pointTotal) {
            }
            public void getUpdatePointsFailed(String error) {
            }
        });
        TapjoyConnect.getTapjoyConnectInstance().setUserID(MainActivity.getUuid());
        requestToPrepareContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onCoinPurchased(Activity activity, int coin, float realCurrency) {

    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Registers this object as jsifTapjoy before the javascript: URL below calls it; on API 17
        // and later only procTapjoyEvent is reachable from page script.
        webView.addJavascriptInterface(this,"jsifTapjoy");
        controllTapjoyEvent(webView, url);
    }

    private void controllTapjoyEvent(WebView webView, String url) {
        Logger.logVerbose(tag, "controllTapjoyEvent: " + url);
        webView.loadUrl("javascript:jsifTapjoy.procTapjoyEvent(willTapjoyMsgBeShown())");
    }

    @JavascriptInterface
    public void procTapjoyEvent(String doShow){
        Logger.logVerbose(tag, "procTapjoyEvent: " + doShow);
        // Only the exact string "1" shows content; null, "0" or "true" do nothing, and the
        // literal-first equals keeps null from throwing.
        if("1".equals(doShow)){
            showContent();
        }
    }

    private Context getContext() {
        return MyApplication.getInstance().getApplicationContext();
    }

    private void requestToPrepareContent(){
        sendEvent(false);
    }

    private void requestToShowContent(){
        sendEvent(true);
    }

    /**
     * With autoPresent false the event is only prepared; with true it presents itself once loaded.
     * Each call builds a new event, and only successful prepared ones are kept by sendEventCompleted.
     */
    private void sendEvent(boolean autoPresent){
        Logger.logVerbose(tag, "sendEvent()" + " " + autoPresent);
        TJEvent event = new TJEvent(getContext(), "out_of_ticket", "0", this);
        event.enableAutoPresent(autoPresent);
        // Stored before send() so the reference is already set when sendEventCompleted compares
        // against it.
        if (autoPresent) autoPresentEvent = event;
        event.send();
    }

    private void showContent() {
        // A stored event is shown and cleared so it is not shown twice, and contentDidShow then
        // prepares the next one. With none stored, because no prepare has succeeded yet or the
        // last one was used, a self-presenting event is sent instead.
        if(preparedEvent != null){
            preparedEvent.showContent();
            preparedEvent = null;
        }else{
            requestToShowContent();
        }
    }

    @Override
    public BroadcastReceiver createInstallReceiver() {
        return null;
    }

    public static void showOfferWall(){
        TapjoyConnect.getTapjoyConnectInstance().setUserID(MainActivity.getUuid());
        TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }

    @Override
    public boolean shouldOverrideUrlLoading(Activity activity, WebView webView, String url) {
        Logger.logVerbose(tag, "shouldOverrideUrlLoading: " + url);

        // Checked in this order, so a URL containing both tapjoy_ppe=1 and opentapjoypage only
        // completes the engagement action. That branch returns false, leaving the URL unclaimed so
        // TrackingManager also asks VungleTracker.
        if (url.indexOf(PATH_TAPJOY_PPE) >= 0){
            TapjoyConnect.getTapjoyConnectInstance().actionComplete(TAPJOY_ENGAGEMENT_ID);
        }else if(url.indexOf(PATH_TAPJOY_OPEN) >= 0){
            showOfferWall();
            return true;
        }else if(url.indexOf(PATH_TAPJOY_DISABLE) >= 0){
            // The disable URL is swapped for the enter path on MainActivity.baseUrl, and true
            // reports the original URL as handled.
            webView.loadUrl(MainActivity.baseUrl + PATH_TAPJOY_ENTER);
            return true;
        }
        return false;
    }


    @Override
    public void sendEventFail(TJEvent tjEvent, TJError tjError) {

    }

    @Override
    public void sendEventCompleted(TJEvent event, boolean success) {
        // A failed send leaves any earlier prepared event in place; a self-presenting event is not kept.
        if(success && event != autoPresentEvent){
            preparedEvent = event;
        }
    }

    @Override
    public void contentDidShow(TJEvent tjEvent) {
        // Each showing starts a fresh prepare so an event can be ready for the next "1" answer.
        requestToPrepareContent();
    }

    @Override
    public void contentDidDisappear(TJEvent tjEvent) {
    }

    @Override
    public void contentIsReady(TJEvent tjEvent, int i) {
    }

    @Override
    public void didRequestAction(TJEvent tjEvent, TJEventRequest tjEventRequest) {

    }
}
