package com.amazon.kindleautomatictimezone;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Reacts to the automatic time zone option being switched on, and only in the foreground profile,
 * as the base class enforces.
 */
public class AtzOptionEnabledBroadcastReceiver extends AtzAbstractBroadcastReceiver {

    private static final boolean DBG = false;
    private static final String TAG = "AtzOptionEnabledBroadcastReceiver";
    @Override
    public void handleBroadcast(Context context, Intent atzEnabledIntent) {

        /*
         * Start the Automatic time zone service only when no SIM card is present in the device
         * and a network connection is available.
         */
        if (!AutomaticTimeZoneUtil.checkWanAndSimCardPresence(context)) {
            // getActiveNetworkInfo returns null when no network is active. That case and a
            // disconnected network both end in the error branch without starting the service.
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                String ssid = AutomaticTimeZoneUtil.getCurrentSsid(context.getApplicationContext());
                if (ssid == null) {
                    Log.e(TAG, "Error in getting Wifi Network's  SSID");
                } else {
                    /* Delete the SSID corresponding TimeZone Cache Record since this is an option switch on.
                     */
                    TimeZoneCacheUtil.deleteTimeZoneRecordForSsid(ssid);
                    Log.i(TAG, "Starting Automatic time zone service for time zone prediction");
                    // The service is started only after the cached record for this SSID has been
                    // removed.
                    context.startService(new Intent(context, AutomaticTimeZoneService.class));
                }
            } else {
                Log.e(TAG, "No Wifi connection available. Could not predic the Time Zone");
            }
        } else {
            Log.i(TAG, "SIM card Present in this device. Automatic time zone service is not started");
        }
    }
}
