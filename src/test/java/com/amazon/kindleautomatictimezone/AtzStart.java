/*
 * Runs one pass of the whole flow and prints the outcome without asserting it. It turns automatic
 * time zone on, joins Wi-Fi under the chosen SSID, and points authenticated connections at a local
 * server that answers with the chosen zone. It then sends the Wi-Fi connected broadcast and runs
 * the service the broadcast started. Afterwards it prints the device zone, the title of
 * notification 1 and the zone cached for the SSID.
 */
package com.amazon.kindleautomatictimezone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import timezoneservice.CustomerTimeZoneServer;

/**
 * The README's start: the app in its host, on a device whose Wi-Fi joins the network -Dssid while
 * the time zone web service's replacement serves -Dzone. Out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AtzStart {

    @Test
    public void start() throws Exception {
        String ssid = System.getProperty("ssid", "Home");
        Application application = RuntimeEnvironment.getApplication();
        // Without automatic time zone set to 1 the broadcast starts nothing, as
        // TimeZoneServiceTest shows, and the run ends at the "not started" message.
        Settings.Global.putInt(application.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        TimeZoneServiceTest.connectWifi(application, ssid);
        // try-with-resources closes the server once the service has run or the early return is
        // taken.
        try (CustomerTimeZoneServer server = new CustomerTimeZoneServer(System.getProperty("zone", "Europe/Berlin"))) {
            System.setProperty(AuthenticatedURLConnection.SERVICE_ADDRESS_PROPERTY, server.getAddress());
            System.out.println("device time zone before: " + TimeZone.getDefault().getID());

            application.sendBroadcast(TimeZoneServiceTest.wifiConnectedBroadcast());
            // The broadcast is delivered on the main looper, so the looper must be idled before
            // checking what was started.
            shadowOf(Looper.getMainLooper()).idle();
            // peek leaves the intent queued; runService builds its own instance with a null intent
            // rather than using this one.
            if (shadowOf(application).peekNextStartedService() == null) {
                System.out.println("the service was not started");
                return;
            }
            TimeZoneServiceTest.runService();
        }
        // Printed after the server is closed; any change was made while the service ran.
        System.out.println("device time zone after: " + TimeZone.getDefault().getID());
        Notification notification = shadowOf((NotificationManager) application
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("notification: " + (notification == null ? "none" : shadowOf(notification).getContentTitle()));
        // Looked up by the same SSID the device joined; "none" means nothing was stored for it.
        TimeZoneCacheRecord cached = TimeZoneCacheUtil.retrieveTimeZone(ssid);
        System.out.println("cached zone for " + ssid + ": " + (cached == null ? "none" : cached.getTimeZoneId()));
    }
}
