// Broadcast receiver for connectivity and Wi-Fi state changes; tells the MRAID controller to push the new network type.
package app.shake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import ad.html.AdCallback;
import logging.Logger;

public class ConnectivityReceiver extends BroadcastReceiver {

    public AdCallback callback;

    public ConnectivityReceiver(AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Any other action is ignored, so adding one to the intent filter does nothing until it is
        // matched here.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            Logger.debug("network state changed: " + action);
            // The callback is a public field and may be null or cleared, and then the change is
            // dropped.
            if (callback != null) {
                // the controller reads the current connection type and sends it to the MRAID view
                callback.onNetworkChanged();
            }
        }
    }
}
