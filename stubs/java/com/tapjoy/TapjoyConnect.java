/*
 * Stand-in for the Tapjoy SDK's connection (no Tapjoy here): it keeps the user id it is given;
 * there are no points and no offers to show.
 */
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class TapjoyConnect {

    private static TapjoyConnect instance;

    private String userId;

    public static void enableLogging(boolean enable) {
        TapjoyLog.enableLogging(enable);
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, Object> flags) {
        instance = new TapjoyConnect();
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void getTapPoints(TapjoyNotifier notifier) {
        // Always fails; Tapjoy reports the balance through getUpdatePoints.
        notifier.getUpdatePointsFailed("no points here");
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void showOffers() {
    }

    public void actionComplete(String actionId) {
    }
}
