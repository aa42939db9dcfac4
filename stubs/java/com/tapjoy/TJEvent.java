/*
 * Stand-in for the Tapjoy SDK's content event (no Tapjoy here): there is never content to show,
 * and the callback is told so.
 */
package com.tapjoy;

import android.content.Context;

public class TJEvent {

    private final TJEventCallback callback;

    public TJEvent(Context context, String eventName, String eventValue, TJEventCallback callback) {
        this.callback = callback;
    }

    public void enableAutoPresent(boolean autoPresent) {
    }

    public void send() {
        // Calls back at once, inside send(); Tapjoy calls back after its request.
        callback.sendEventCompleted(this, false);
    }

    public void showContent() {
        callback.sendEventFail(this, new TJError("no content to show"));
    }
}
