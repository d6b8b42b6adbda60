package com.amazon.kindleautomatictimezone;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Class extends {@link AtzAbstractBroadcastReceiver}
 * <p>
 * This class is the receiver for Wifi related changes. This class handles the Wi-Fi state change.
 * 
 */
public class WifiStateChangeBroadcastReciever extends AtzAbstractBroadcastReceiver {
    private static final boolean DBG = false;
    private static final String TAG = "WifiStateChangeBroadcastReciever";

    /**
     * For this action the NetworkInfo comes from ConnectivityManager's active network, which need
     * not be Wi-Fi.
     */
    private static final String CAPTIVE_PORTAL_AUTHENTICATED = "android.net.wifi.CAPTIVE_PORTAL_AUTHENTICATED";

    /**
     * Refreshed on every broadcast before checkAndStartAtzService() reads it.
     */
    private boolean atzUserPreference = false;
    
    /**
     * Wi-Fi state change broadcast handler. 
     * Starts the automatic time zone service when the device is connected to a network and the automatic time zone
     * option is enabled. Ignored while OOBE is active.
     */
    @Override
    public void handleBroadcast(final Context context, final Intent wifiStateIntent) {
        // Checked before anything else, so no service starts during OOBE whatever the action.
        if (AutomaticTimeZoneUtil.isOobeActive()) {
            Log.i(TAG, "Device is in OOBE. Ignoring Wi-Fi state change event");
            return;
        }

        atzUserPreference = AutomaticTimeZoneUtil.isAutomaticTimeZoneOptionEnabled(context);

        final String broadcastAction = wifiStateIntent.getAction();

        // Any other action leaves this null, so no service starts.
        NetworkInfo networkInfo = null; 

        if (CAPTIVE_PORTAL_AUTHENTICATED.equals(broadcastAction)) {
            ConnectivityManager connectivityMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityMgr.getActiveNetworkInfo();
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(broadcastAction)) {
            networkInfo = wifiStateIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        }

        checkAndStartAtzService(context, networkInfo);
    }

    /**
     * 
     * @param context Application context
     * @param networkInfo {@link NetworkInfo} for the active Wi-Fi network.
     */
    private void checkAndStartAtzService(final Context context, final NetworkInfo networkInfo) {

        if (networkInfo == null || !networkInfo.isConnected() || !atzUserPreference) {
            return;
        }

        // On a WAN device with a SIM, the service is not started.
        if (AutomaticTimeZoneUtil.checkWanAndSimCardPresence(context)) {
            Log.i(TAG, "SIM card Present in this device. Automatic time zone service is not started");
            
        } else {
            Log.i(TAG, "Starting Automatic time zone service for time zone prediction");
            context.startService(new Intent(context, AutomaticTimeZoneService.class));
        }
    }



}
