package com.amazon.kindleautomatictimezone;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Started by clearNotificationInOtherProfiles() in each other running profile to cancel that
 * profile's notification.
 */
public class NotificationRemoverService extends IntentService {

    private static final boolean DBG = false;
    private static final String TAG = "NotificationRemoverService";
    public static final String ACTION_CLEAR_NOTIFICATION = "com.amazon.kindleautomatictimezone.ACTION_CLEAR_NOTIFICATION";

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public NotificationRemoverService() {
        super("NotificationRemoverService");
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. At the end of this method, the IntentService automatically stops itself.
     */
    @Override
    protected void onHandleIntent(final Intent clearNotificationIntent) {
        String action = clearNotificationIntent.getAction();
        // Any other action, including none, is ignored.
        if (!ACTION_CLEAR_NOTIFICATION.equals(action)) {
            Log.e(TAG, "Service started for wrong action");
            return;
        }

        // Does nothing when this profile is a child profile.
        AutomaticTimeZoneUtil.clearNotification();
    }
}
