/*
 * Static helpers shared by the automatic time zone components. They cover device checks (a WAN
 * build with a SIM, the current Wi-Fi SSID, the auto time zone setting, OOBE state, the child
 * role), the user notification, and bookkeeping in global settings. When a new zone is detected,
 * notifyTimeZoneChange either broadcasts the details from a child profile, or clears the
 * notification in other running profiles and posts its own. persistTimeZoneUpdateInfo and
 * clearPersistedTimezoneInfo write the IS_NOTIFICATION_POSTED and NOTIFIED_TIME_ZONE pair that
 * TimeZoneChangeReceiver reads. Every method without a Context parameter, except maskPii, takes it
 * from AtzApplication.getAppContext(), so that must be ready first.
 */
package com.amazon.kindleautomatictimezone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amazon.acos.util.AmazonBuild;
import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.android.os.SharedAssetStorage;

import java.io.File;
import java.util.TimeZone;

public class AutomaticTimeZoneUtil {

    /**
     * Intent extra keys used to pass the time zone update details to the dialog activity or the update receiver.
     */
    public static final String EXTRA_MESSAGE_SSID = "com.amazon.kindleautomatictimezone.MESSAGE_SSID";
    public static final String EXTRA_MESSAGE_DEVICE_OLD_TIME_ZONE = "com.amazon.kindleautomatictimezone.MESSAGE_DEVICE_OLD_TIME_ZONE";
    public static final String EXTRA_MESSAGE_DEVICE_NEW_TIME_ZONE = "com.amazon.kindleautomatictimezone.MESSAGE_DEVICE_NEW_TIME_ZONE";
    private static final boolean DBG = false;
    private static final String TAG = "AutomaticTimeZoneUtil";
    /**
     * Value of Settings.Global.AUTO_TIME_ZONE that means enabled; isAutomaticTimeZoneOptionEnabled
     * compares only against this, so any other value counts as off.
     */
    public static final int AUTO_TIME_ZONE_ON = 1;
    public static final int AUTO_TIME_ZONE_OFF = 0;
    private static final String BUILD_TYPE_USER = "user";
    /**
     * getCurrentSsid treats this string and WIFI_ON_NO_AP as no usable network and returns null
     * for both.
     */
    private static final String WIFI_OFF_RESPONSE = "<unknown ssid>";
    private static final String WIFI_ON_NO_AP = "0x";

    /**
     * Secure setting key read by isOobeActive; only the value OOBE_NOT_COMPLETED marks OOBE as
     * running.
     */
    private static final String OOBE_COMPLETION_STATUS = "oobe_completed";
    private static final int OOBE_COMPLETED = 1;
    private static final int OOBE_NOT_COMPLETED = 0;

    private static final String USER_ROLE_KEY = "USER_ROLE";
    private static final String USER_ROLE_CHILD = "CHILD";

    /**
     * Global setting keys that the persist and clear methods below write; they are package-visible
     * so TimeZoneChangeReceiver reads the same keys.
     */
    final static String IS_NOTIFICATION_POSTED = "isNotificationPosted";
    final static String NOTIFIED_TIME_ZONE = "notifiedTimeZone";

    /**
     * notify and cancel share this ID, so clearNotification removes exactly what
     * notifyTimeZoneChange posted, and a newer post replaces an older one.
     */
    private final static int NOTIFICATION_ID = 1;

    /**
     * Returns true only on a WAN build whose telephony service reports a SIM card; non-WAN builds
     * return false without touching telephony, and WifiStateChangeBroadcastReciever skips starting
     * the service when this is true.
     */
    static boolean checkWanAndSimCardPresence(final Context context) {
        if (AmazonBuild.WAN) {
            final TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyMgr.hasIccCard()) {
                return true;
            }

            Log.i(TAG, "No SIM Card inserted in this WAN device.");
        }

        return false;
    }

    /**
     * Returns the connected SSID without its surrounding quotes, or null when the reported value
     * is null or one of the two no-network markers.
     */
    static String getCurrentSsid(final Context context) {
        final WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo currentNetwork = wifiService.getConnectionInfo();
        String ssid = currentNetwork.getSSID();

        if (ssid == null || ssid.equals(WIFI_ON_NO_AP) || ssid.equals(WIFI_OFF_RESPONSE)) {
            ssid = null;
        } else if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1) {
            // The length check keeps a lone quote character, which both starts and ends with a
            // quote, out of substring(1, 0); a reported "Home" with quotes becomes Home.
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    static boolean isAutomaticTimeZoneOptionEnabled(final Context context) {
        // A missing setting defaults to 0, so the option then reads as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == AUTO_TIME_ZONE_ON;
    }

    static boolean isOobeActive() {
        // The default OOBE_COMPLETED means a device lacking this setting is treated as past OOBE.
        int oobeCompleted = Settings.Secure.getInt(AtzApplication.getAppContext().getContentResolver(), OOBE_COMPLETION_STATUS, OOBE_COMPLETED);
        return oobeCompleted == OOBE_NOT_COMPLETED;
    }

    static String getSecuredStorageDirectoryPath() {
        final File appstorage = SharedAssetStorage.getSecuredStorageDirectory(AtzApplication.getAppContext());
        // The trailing separator lets callers append a file name directly.
        return appstorage.getAbsolutePath() + File.separator;
    }

    /**
     *
     * @return true if the role of the current user is CHILD. False otherwise
     */
    static boolean isChildUser() {
        String role = Settings.Secure.getString(AtzApplication.getAppContext().getContentResolver(), USER_ROLE_KEY);
        // Calling equals on the constant returns false when the role setting is absent (null).
        return USER_ROLE_CHILD.equals(role);
    }

    /**
     * Notifies Time zone change. In a child profile the update is broadcast, otherwise a notification is posted.
     * @param updatedTimeZoneID the newly detected time zone ID
     * @param deviceOldTimeZone the time zone of the device before the update
     * @param ssid SSID of the network the time zone was detected for
     */
    static void notifyTimeZoneChange(final String updatedTimeZoneID, final TimeZone deviceOldTimeZone,
            final String ssid) {
        final Context context = AtzApplication.getAppContext();
        final boolean isChildProfile = AutomaticTimeZoneUtil.isChildUser();

        // A child profile broadcasts the update; otherwise the notification opens the preference dialog.
        Class<?> receiverOrActivity = isChildProfile ? AtzTimeZoneUpdateBroadcastReceiver.class
                : AtzUserPreferenceDialogActivity.class;
        // Naming a class makes this an explicit intent, aimed at the receiver in a child profile
        // and at the dialog activity otherwise; deviceOldTimeZone must be non-null because its ID
        // is read below.
        final Intent updateTimeZoneIntent = new Intent(context, receiverOrActivity);
        updateTimeZoneIntent.putExtra(EXTRA_MESSAGE_SSID, ssid);
        updateTimeZoneIntent.putExtra(EXTRA_MESSAGE_DEVICE_OLD_TIME_ZONE, deviceOldTimeZone.getID());
        updateTimeZoneIntent.putExtra(EXTRA_MESSAGE_DEVICE_NEW_TIME_ZONE, updatedTimeZoneID);

        if (isChildProfile) {
            // In a child profile nothing is posted locally; the broadcast to the update receiver
            // is the only action taken.
            context.sendBroadcast(updateTimeZoneIntent);
            Log.i(TAG, "Device is in child profile. " + "Time zone update notification is sent to Primary profile");

        } else {
            // Clearing the other running profiles first leaves this profile's notification as the
            // only one shown.
            clearNotificationInOtherProfiles();
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
            // starts the dialog in a fresh task.
            updateTimeZoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later
            // notification replaces its extras rather than adding another.
            final PendingIntent pendingIntentForNotification = PendingIntent.getActivity(context, 0,
                    updateTimeZoneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The title shows the new zone's display name; an unrecognised ID makes
            // TimeZone.getTimeZone fall back to GMT.
            Object[] placeHolderValues = { TimeZone.getTimeZone(updatedTimeZoneID).getDisplayName() };
            final Notification atzNotification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_website_amazon_dark)
                    .setContentTitle(context.getString(R.string.notification_content_title, placeHolderValues))
                    .setContentText(context.getString(R.string.notification_content_text)).setAutoCancel(true)
                    .setContentIntent(pendingIntentForNotification).build();

            final NotificationManager notifyMgr = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifyMgr != null) {
                notifyMgr.notify(NOTIFICATION_ID, atzNotification);
            }
        }
    }

    // Starts NotificationRemoverService in every other running profile
    private static void clearNotificationInOtherProfiles() {
        Context context = AtzApplication.getAppContext();

        int[] profileIds = MultipleProfileHelper.getProfileIds(context);
        Intent removeNotificationIntent = new Intent(context, NotificationRemoverService.class);
        removeNotificationIntent.setAction(NotificationRemoverService.ACTION_CLEAR_NOTIFICATION);
        for (int profileID : profileIds) {
            // Skips the calling profile, which the caller handles itself, and any profile that is
            // not running; each remaining profile runs NotificationRemoverService, which calls
            // clearNotification there.
            if (MultipleProfileHelper.myProfileId() != profileID && MultipleProfileHelper.isRunning(profileID)){
                MultipleProfileHelper.startServiceInProfile(context, removeNotificationIntent, profileID);
            }
        }
    }

    /**
     * Method to clear notification.
     * <p>
     * Does nothing if the current profile is Child.
     */
    static void clearNotification() {
        // A child profile never posts the notification (it broadcasts instead), so there is
        // nothing to cancel.
        if (!AutomaticTimeZoneUtil.isChildUser()) {
            final NotificationManager notifyMgr = (NotificationManager) AtzApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifyMgr != null) {
                notifyMgr.cancel(NOTIFICATION_ID);
            }
        }
    }

    /**
     * Clears the notification in all profiles and broadcasts the intent to dismiss the dialog
     */
    static void clearNotificationAndDialogInAllProfiles() {
        Context context = AtzApplication.getAppContext();
        // clearing notifications
        clearNotification();
        // The local cancel runs first, then each other running profile clears its own copy.
        clearNotificationInOtherProfiles();
        // Dismissing dialogs
        Intent dismissDialogIntent = new Intent(AtzUserPreferenceDialogActivity.ACTION_DISMISS_ATZ_DIALOG);
        // Implicit broadcast on the dialog's dismiss action, so any open preference dialog
        // registered for that action can close.
        context.sendBroadcast(dismissDialogIntent);
    }

    static void persistTimeZoneUpdateInfo(final String updatedTimeZoneId) {
        final Context context = AtzApplication.getAppContext();
        final int NOTIFICATION_AVAILABLE = 1;
        // Flag 1 plus the zone ID let TimeZoneChangeReceiver later compare the device zone with
        // the one that was notified.
        Settings.Global.putInt(context.getContentResolver(), IS_NOTIFICATION_POSTED, NOTIFICATION_AVAILABLE);
        Settings.Global.putString(context.getContentResolver(), NOTIFIED_TIME_ZONE, updatedTimeZoneId);
    }

    static void clearPersistedTimezoneInfo() {
        final int NOTIFICATION_NOT_AVAILABLE = 0;
        final Context context = AtzApplication.getAppContext();
        Settings.Global.putInt(context.getContentResolver(), IS_NOTIFICATION_POSTED, NOTIFICATION_NOT_AVAILABLE);
        // Writing null clears the stored ID; TimeZoneChangeReceiver then finds it empty and
        // returns early.
        Settings.Global.putString(context.getContentResolver(), NOTIFIED_TIME_ZONE, null);
    }

    /**
     * Masks a PII.
     * 
     * @param piiObj
     * @return If the current build is a production device, returns a masked suitable to append to a log in place of a
     *         PII. If the current build is not production, just returns the toString().
     */
    static String maskPii(final Object piiObj) {
        // Only the user build type masks; on other builds piiObj must be non-null because toString
        // is called on it.
        final boolean productionBuild = BUILD_TYPE_USER.equals(Build.TYPE);
        return (productionBuild) ? "xxxx" : piiObj.toString();
    }

}
