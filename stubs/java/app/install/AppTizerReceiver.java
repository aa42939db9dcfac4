/*
 * Stand-in for the AppTizer SDK's install receiver (no AppTizer here): there is no AppTizer server
 * to report an install to.
 */
package app.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppTizerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
