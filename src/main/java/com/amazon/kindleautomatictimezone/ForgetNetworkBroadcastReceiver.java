package com.amazon.kindleautomatictimezone;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

/**
 * This Broadcast receiver is responsible for deleting the previous time zone records for the deleted network from
 * Forget Network in WiFi Settings
 */
public class ForgetNetworkBroadcastReceiver extends AtzAbstractBroadcastReceiver {

    private static final boolean DBG = false;
    private static final String TAG = "ForgetNetworkBroadcastReceiver";
    private static final String EXTRA_WIFI_CONFIGURATION = "wifiConfiguration";
    private static final String EXTRA_CHANGE_REASON = "changeReason";
    private static final int CHANGE_REASON_REMOVED = 1;
    /**
     * With -1 as the default, an intent without the extra is ignored.
     */
    private static final int DEFAULT_CHANGE_REASON = -1;

    /**
     * This broadcast receiver is triggered when user selects forget network option from WiFi settings page. This deletes
     * the cached time zone record of the forgotten SSID.
     */
    @Override
    public void handleBroadcast(final Context context, final Intent forgetNetworkIntent) {

        /*
         * Extras 1. Change reason indicates that network parameters have been changed / removed 2. Network
         * configuration has the details of the network in which the above 1 happened.
         */
        final int changeReason = forgetNetworkIntent.getIntExtra(EXTRA_CHANGE_REASON, DEFAULT_CHANGE_REASON);

        /*
         * Only if the change reason is there in extra and the value is CHANGE_REASON_REMOVED [network removed], then we
         * perform the action.
         */
        if (changeReason == CHANGE_REASON_REMOVED) {
            // A missing configuration means nothing is deleted.
            final WifiConfiguration wifiNetwork = forgetNetworkIntent.getParcelableExtra(EXTRA_WIFI_CONFIGURATION);
            if (wifiNetwork != null) {
                String ssid = wifiNetwork.SSID;
                if (ssid == null) {
                    Log.e(TAG, "Error in getting Wifi Network's  SSID");
                } else {
                    // Same quote stripping as getCurrentSsid(), so the key matches the one the
                    // cache was stored under.
                    if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    TimeZoneCacheUtil.deleteTimeZoneRecordForSsid(ssid);
                }
            }
        }
    }
}
