package com.amazon.kindleautomatictimezone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.TimeZone;

/**
 * Receives system time zone change broadcast message, clears persisted / saved value for ATZ timezone update Notification and the data persisted when the notification is posted. This is for
 * scenario when notification is posted and device is restarted, time zone is manually selected and ATZ starts after
 * restart. As notification is manually cleared by user [in this case implicitly by selecting a time zone on his own],
 * we should not show the notification again and so we clear persisted data
 */
public class TimeZoneChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "TimeZoneChangeReceiver";

    private static final int NOTIFICATION_NOT_AVAILABLE = 0;
    private static final int NOTIFICATION_AVAILABLE = 1;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Reads as 0 if nothing was ever persisted.
        int notificationPersisted = Settings.Global.getInt(context.getContentResolver(),
                AutomaticTimeZoneUtil.IS_NOTIFICATION_POSTED, NOTIFICATION_NOT_AVAILABLE);
        String timeZoneIdWhenNotificationWasPosted = Settings.Global.getString(context.getContentResolver(),
                AutomaticTimeZoneUtil.NOTIFIED_TIME_ZONE);

        // Also the path after clearPersistedTimezoneInfo(), which writes null.
        if (TextUtils.isEmpty(timeZoneIdWhenNotificationWasPosted)){
            Log.e(TAG, "invalid time zone info is persisted.");
            return;
        }

        TimeZone currentTimeZone = TimeZone.getDefault();

        // hasSameRules compares offset and daylight rules, not IDs. Picking a different ID with
        // identical rules keeps the notification.
        if (notificationPersisted == NOTIFICATION_AVAILABLE && !currentTimeZone.hasSameRules(TimeZone.getTimeZone(timeZoneIdWhenNotificationWasPosted))){
            AutomaticTimeZoneUtil.clearNotificationAndDialogInAllProfiles();
            // The notification and dialogs are cleared before the persisted keys, in the same
            // order as elsewhere.
            AutomaticTimeZoneUtil.clearPersistedTimezoneInfo();
            Log.i(TAG, "Time zone changed after ATZ notification. ATZ notification cleared");
        }
    }
}
