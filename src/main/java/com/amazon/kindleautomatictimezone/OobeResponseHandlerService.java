package com.amazon.kindleautomatictimezone;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class OobeResponseHandlerService extends IntentService {
    private static final boolean DBG = false;
    private static final String TAG = "OobeResponseHandlerService";

    /**
     * Must equal AutomaticTimeZoneUtil.EXTRA_MESSAGE_SSID, since both name the same extra.
     */
    private static final String EXTRA_MESSAGE_SSID = "com.amazon.kindleautomatictimezone.MESSAGE_SSID";
    /**
     * Response values sent by OOBE in EXTRA_MESSAGE_OOBE_RESPONSE.
     */
    private static final String USER_DECLINED = "userDeclined";
    private static final String CLEAR_NOTIFICATION = "clearTzUpdateNotification";
    private static final String EXTRA_MESSAGE_OOBE_RESPONSE= "com.amazon.kindleautomatictimezone.MESSAGE_OOBE_RESPONSE";

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code> constructor
     * with a name for the worker thread.
     */
    public OobeResponseHandlerService() {
        super("OobeResponseHandlerService");
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. At the end of this method, the IntentService automatically stops itself.
     */
    @Override
    public void onHandleIntent(final Intent oobeIntent) {
        // A missing response is only logged. No state changes.
        String oobeResponse = oobeIntent.getStringExtra(EXTRA_MESSAGE_OOBE_RESPONSE);

        if (oobeResponse == null) {
            Log.e(TAG, "Malformed OOBE response.");
        } else if (USER_DECLINED.equals(oobeResponse)) {
            String ssid = oobeIntent.getStringExtra(EXTRA_MESSAGE_SSID);
            // Null or empty SSIDs are rejected so that no blank key is blocked in the cache.
            if (ssid == null || ssid.isEmpty()) {
                Log.e(TAG, "No ssid sent with the service intent from OOBE");
                return;
            }
            //now block future Time zone update for this SSID
            TimeZoneCacheUtil.blockSsidFromTimeZoneDetection(ssid);
        } else if (CLEAR_NOTIFICATION.equals(oobeResponse)) {
            Log.i(TAG, "OOBE already shown the time zone change to user. Removing the ATZ notification");
            // Cancels only this profile's notification. Nothing here touches other profiles or the
            // persisted info.
            AutomaticTimeZoneUtil.clearNotification();
        } else {
            Log.e(TAG, "Reason for the Broadcast from OOBE is Unknown");
        }
    }
}
