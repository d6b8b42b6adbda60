/*
 * Turns a broadcast that carries an SSID and the old and new time zone IDs into a time zone change
 * notification posted through AutomaticTimeZoneUtil. If any of the three extras is absent, it only
 * logs which ones are missing. Unlike the receivers built on AtzAbstractBroadcastReceiver, it
 * performs no foreground profile check.
 */
package com.amazon.kindleautomatictimezone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.TimeZone;

public class AtzTimeZoneUpdateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "AtzTimeZoneUpdateBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent notifyPrimaryUserIntent) {
        String ssid = notifyPrimaryUserIntent
                .getStringExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_SSID);
        String deviceOldTimeZoneId = notifyPrimaryUserIntent
                .getStringExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_DEVICE_OLD_TIME_ZONE);
        String deviceNewTimeZoneId = notifyPrimaryUserIntent
                .getStringExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_DEVICE_NEW_TIME_ZONE);

        // All three extras are required. The old ID is converted to a TimeZone, and
        // TimeZone.getTimeZone returns GMT for an unrecognized ID.
        if (ssid != null && deviceOldTimeZoneId != null && deviceNewTimeZoneId != null) {
            // Post the notification with the intent to update the time zone.
            // Notify the primary adult user of the new automatic timezone
            AutomaticTimeZoneUtil.notifyTimeZoneChange(deviceNewTimeZoneId,
                    TimeZone.getTimeZone(deviceOldTimeZoneId), ssid);
            Log.i(TAG,
                    "Time zone update notification is posted in primary adult profile notification tray");
        } else {
            // Builds a readable list of the missing extras. For example, if the SSID and the new
            // zone are null, the list is " \"Wi-Fi SSID\"  \"Updated  timezone\" ".
            String missingValues = "";
            missingValues = missingValues + ((ssid == null) ? " \"Wi-Fi SSID\" " : "");
            missingValues = missingValues + ((deviceOldTimeZoneId == null) ? " \"Previous timezone\"" : "");
            missingValues = missingValues + ((deviceNewTimeZoneId == null) ? " \"Updated  timezone\" " : "");
            Log.e(TAG, "Intent received with insufficient information. Missing values: " + missingValues);
        }
    }
}
