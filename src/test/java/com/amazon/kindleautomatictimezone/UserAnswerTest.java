/*
 * Robolectric tests for the parts that react to the user and to other components: the preference
 * dialog's buttons and dismiss broadcast, the child profile's update broadcast, a forgotten
 * network, a zone the user picks, the notification remover and OOBE's answers. setUp starts each
 * test in Asia/Tokyo with an unblocked Cafe row cached. This is the state after a move from UTC to
 * Tokyo on that network, and update and notifyAsTheServiceDoes supply the rest of it.
 */
package com.amazon.kindleautomatictimezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UserAnswerTest {

    private Application application;
    /**
     * Shadow of the application's NotificationManager, so it shows what the app's own code posts
     * and cancels.
     */
    private ShadowNotificationManager notifications;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
        savedZone = TimeZone.getDefault();
        // Tokyo plays the zone just set and UTC the zone before it; Decline must bring back UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        AtzDatabaseWrapper.getInstance().getWritableDatabase().delete("timezonecache", null, null);
        // Unblocked, so a blocking answer shows up as isBlocked turning true.
        TimeZoneCacheUtil.insertTimeZone(TimeZoneServiceTest.record("Cafe", "Asia/Tokyo"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Adds the SSID, old zone and new zone extras; the receiver test removes one to show that all
     * three are needed.
     */
    private Intent update(Intent intent) {
        return intent.putExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_SSID, "Cafe")
                .putExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_DEVICE_OLD_TIME_ZONE, "UTC")
                .putExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_DEVICE_NEW_TIME_ZONE, "Asia/Tokyo");
    }

    /**
     * Posts the notification first, then runs create, start and resume, which shows the dialog.
     */
    private ActivityController<AtzUserPreferenceDialogActivity> openDialog() {
        notifyAsTheServiceDoes();
        return Robolectric.buildActivity(AtzUserPreferenceDialogActivity.class,
                update(new Intent(application, AtzUserPreferenceDialogActivity.class))).setup();
    }

    /** As the service does it: persist the notified zone and post the notification. */
    private void notifyAsTheServiceDoes() {
        AutomaticTimeZoneUtil.persistTimeZoneUpdateInfo("Asia/Tokyo");
        // Old zone UTC and new zone Tokyo, the same pair as in the update extras.
        AutomaticTimeZoneUtil.notifyTimeZoneChange("Asia/Tokyo", TimeZone.getTimeZone("UTC"), "Cafe");
    }

    private void click(int button) {
        // Clicks the latest dialog only, then idles so that work posted to the main looper runs
        // before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String persistedZone() {
        return Settings.Global.getString(application.getContentResolver(), AutomaticTimeZoneUtil.NOTIFIED_TIME_ZONE);
    }

    /** The dialog names both zones and the SSID; Decline reverts the zone and blocks the SSID. */
    @Test
    public void declineRevertsZoneBlocksSsidAndClearsPersistedInfo() {
        ActivityController<AtzUserPreferenceDialogActivity> controller = openDialog();
        // The message is built from the new zone's display name, the SSID and the old zone's
        // display name, in that order.
        assertEquals(application.getString(R.string.user_preference_content,
                TimeZone.getTimeZone("Asia/Tokyo").getDisplayName(), "Cafe",
                TimeZone.getTimeZone("UTC").getDisplayName()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(AlertDialog.BUTTON_NEGATIVE);
        // Decline restores the old zone from the extra.
        assertEquals("UTC", TimeZone.getDefault().getID());
        assertTrue(TimeZoneCacheUtil.retrieveTimeZone("Cafe").isBlocked());
        assertTrue(controller.get().isFinishing());
        // The persisted zone is checked only once the activity has been destroyed.
        controller.pause().stop().destroy();
        assertNull(persistedZone());
    }

    @Test
    public void okKeepsZoneSettingsOpensDateSettingsDismissBroadcastCloses() {
        ActivityController<AtzUserPreferenceDialogActivity> controller = openDialog();
        // Neutral keeps Tokyo and leaves the row unblocked.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        assertFalse(TimeZoneCacheUtil.retrieveTimeZone("Cafe").isBlocked());
        assertTrue(controller.get().isFinishing());

        // A fresh dialog for each button, since each answer finishes the activity it came from.
        controller = openDialog();
        click(AlertDialog.BUTTON_POSITIVE);
        // Positive starts the system date settings from the dialog's activity.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());

        controller = openDialog();
        // The dismiss action is sent app-wide, and the open dialog's activity finishes on it.
        application.sendBroadcast(new Intent(AtzUserPreferenceDialogActivity.ACTION_DISMISS_ATZ_DIALOG));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    /** The child profile's update is posted with all three extras, and not without one. */
    @Test
    public void updateFromChildProfilePostsNotificationOnlyWithAllExtras() {
        // An explicit intent to the receiver with the SSID extra removed, so no notification may
        // appear.
        Intent withoutSsid = update(new Intent(application, AtzTimeZoneUpdateBroadcastReceiver.class));
        withoutSsid.removeExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_SSID);
        application.sendBroadcast(withoutSsid);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(1));

        application.sendBroadcast(update(new Intent(application, AtzTimeZoneUpdateBroadcastReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // The title shows the new zone's display name.
        assertEquals(application.getString(R.string.notification_content_title,
                TimeZone.getTimeZone("Asia/Tokyo").getDisplayName()),
                shadowOf(notifications.getNotification(1)).getContentTitle().toString());
    }

    private void configuredNetworksChange(int reason) {
        WifiConfiguration network = new WifiConfiguration();
        // Quoted, as WifiConfiguration holds SSIDs; the cached row is keyed Cafe without quotes,
        // and the reason 1 case still removes it.
        network.SSID = "\"Cafe\"";
        application.sendBroadcast(new Intent("android.net.wifi.CONFIGURED_NETWORKS_CHANGE")
                .putExtra("changeReason", reason).putExtra("wifiConfiguration", network));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgetting a network deletes its cached zone; another change leaves it. */
    @Test
    public void forgottenNetworkLosesItsCachedZone() {
        // Reason 2 keeps the row; reason 1 deletes it.
        configuredNetworksChange(2);
        assertNotNull(TimeZoneCacheUtil.retrieveTimeZone("Cafe"));
        configuredNetworksChange(1);
        assertNull(TimeZoneCacheUtil.retrieveTimeZone("Cafe"));
    }

    /** A change to a zone with other rules clears the notification; the same rules keep it. */
    @Test
    public void userPickedZoneClearsNotificationOnlyWhenRulesDiffer() {
        notifyAsTheServiceDoes();
        // Japan is another tz database ID for Tokyo's rules, so the notification and the persisted
        // zone both stay.
        TimeZone.setDefault(TimeZone.getTimeZone("Japan"));
        application.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(notifications.getNotification(1));
        assertEquals("Asia/Tokyo", persistedZone());

        // Berlin's rules differ, so the notification and the persisted zone both go.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        application.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(1));
        assertNull(persistedZone());
    }

    /** The clear action cancels this profile's notification; another action leaves it. */
    @Test
    public void notificationRemoverCancelsOnlyForItsAction() throws Exception {
        notifyAsTheServiceDoes();
        // Any action other than ACTION_CLEAR_NOTIFICATION leaves the notification, but runService
        // still requires the service to stop itself.
        TimeZoneServiceTest.runService(NotificationRemoverService.class, new Intent("other"));
        assertNotNull(notifications.getNotification(1));
        TimeZoneServiceTest.runService(NotificationRemoverService.class,
                new Intent(NotificationRemoverService.ACTION_CLEAR_NOTIFICATION));
        assertNull(notifications.getNotification(1));
    }

    private void oobeAnswers(String response, String ssid) throws Exception {
        // The response extra is named by its string value.
        TimeZoneServiceTest.runService(OobeResponseHandlerService.class, new Intent()
                .putExtra("com.amazon.kindleautomatictimezone.MESSAGE_OOBE_RESPONSE", response)
                .putExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_SSID, ssid));
    }

    /** OOBE's decline blocks the SSID it names; its clear request cancels the notification. */
    @Test
    public void oobeDeclineBlocksSsidAndClearRemovesNotification() throws Exception {
        // With no SSID extra a decline blocks nothing.
        oobeAnswers("userDeclined", null);
        assertFalse(TimeZoneCacheUtil.retrieveTimeZone("Cafe").isBlocked());
        oobeAnswers("userDeclined", "Cafe");
        assertTrue(TimeZoneCacheUtil.retrieveTimeZone("Cafe").isBlocked());

        // Posted again, so the clear request has a notification to remove.
        notifyAsTheServiceDoes();
        oobeAnswers("clearTzUpdateNotification", null);
        assertNull(notifications.getNotification(1));
    }
}
