/*
 * Robolectric tests for the service side of automatic time zone: which broadcasts start the
 * service, how it takes a zone from the cache or from a local server answering as the web service,
 * and what it does with the answer, plus the helpers that parse responses, read the SSID and bound
 * the cache. setUp gives every test a UTC default zone, an empty timezonecache table, Wi-Fi joined
 * as Home and automatic time zone on. tearDown restores the zone and removes the service address
 * property and the server. AtzStart and UserAnswerTest call the static helpers, so changing their
 * signatures affects those classes too.
 */
package com.amazon.kindleautomatictimezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import timezoneservice.CustomerTimeZoneServer;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneServiceTest {

    /**
     * Broadcasting this action makes the app drop the SSID's cached row and start the service, as
     * the option test asserts.
     */
    static final String OPTION_ENABLED = "com.amazon.kindleautomatictimezone.ATZ_OPTION_ENABLED";

    private Application application;
    /**
     * TimeZone.setDefault changes the default for the whole JVM, so the zone from before each test
     * is restored in tearDown; otherwise later tests would start in the wrong zone.
     */
    private TimeZone savedZone;
    /**
     * Null unless the test called serve.
     */
    private CustomerTimeZoneServer server;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        savedZone = TimeZone.getDefault();
        // Every served zone differs from UTC, so any change the service makes shows in the
        // assertions.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Empties the cache table, so every SSID starts as a miss.
        AtzDatabaseWrapper.getInstance().getWritableDatabase().delete("timezonecache", null, null);
        connectWifi(application, "Home");
        // The Wi-Fi test shows that no service starts unless this is 1.
        Settings.Global.putInt(application.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(savedZone);
        System.clearProperty(AuthenticatedURLConnection.SERVICE_ADDRESS_PROPERTY);
        if (server != null) {
            server.close();
        }
    }

    /**
     * Sets both the Wi-Fi connection info and the active network. With a null ssid the WifiInfo
     * keeps no SSID, which getCurrentSsid reports as null.
     */
    static void connectWifi(Context context, String ssid) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(wifiInfo).setSSID(ssid);
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(connectedWifi());
    }

    /**
     * A connected, available Wi-Fi NetworkInfo; the 0 is the subtype.
     */
    static NetworkInfo connectedWifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    /** The broadcast the system sends when Wi-Fi has connected. */
    static Intent wifiConnectedBroadcast() {
        // Carries the connected NetworkInfo as EXTRA_NETWORK_INFO, the extra the receiver is given
        // here.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connectedWifi());
    }

    /**
     * Only the SSID and zone are set; other fields keep their defaults, which the tests read back
     * as not blocked.
     */
    static TimeZoneCacheRecord record(String ssid, String zoneId) {
        TimeZoneCacheRecord record = new TimeZoneCacheRecord();
        record.setSsid(ssid);
        record.setTimeZoneId(zoneId);
        return record;
    }

    /**
     * Sets the property that sends authenticated connections to the server's address; the field
     * keeps the server for tearDown to close.
     */
    private void serve(String zoneId) throws Exception {
        server = new CustomerTimeZoneServer(zoneId);
        System.setProperty(AuthenticatedURLConnection.SERVICE_ADDRESS_PROPERTY, server.getAddress());
    }

    static void runService() throws InterruptedException {
        runService(AutomaticTimeZoneService.class, null);
    }

    /** Runs the service as the system starts it, until it stops itself. */
    static void runService(Class<? extends Service> serviceClass, Intent intent) throws InterruptedException {
        // Runs onCreate and then onStartCommand (flags 0, start id 1) on a fresh instance.
        Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        // Polls up to 2000 times, 5 ms apart, so roughly 10 seconds plus looper work. It idles the
        // main looper on each pass so that work queued there runs, and stops as soon as the
        // service has stopped itself.
        for (int i = 0; i < 2000 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Fails the test if the service has not called stopSelf within the wait.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * getNextStartedService removes the intent it returns, so each call sees the next start, and
     * null once none are left.
     */
    private Intent nextStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedService();
    }

    /** Joining Wi-Fi or passing a captive portal starts the service, only with automatic time zone on. */
    @Test
    public void wifiConnectedStartsServiceOnlyWithAutomaticTimeZoneOn() {
        // Each broadcast is checked right after it is sent, because every check takes one started
        // intent off the queue.
        application.sendBroadcast(wifiConnectedBroadcast());
        assertEquals(AutomaticTimeZoneService.class.getName(),
                nextStartedService().getComponent().getClassName());

        application.sendBroadcast(new Intent("android.net.wifi.CAPTIVE_PORTAL_AUTHENTICATED"));
        assertEquals(AutomaticTimeZoneService.class.getName(),
                nextStartedService().getComponent().getClassName());

        // With automatic time zone off, the same broadcast starts nothing.
        Settings.Global.putInt(application.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        application.sendBroadcast(wifiConnectedBroadcast());
        assertNull(nextStartedService());
    }

    /** Switching the option on drops the SSID's cached zone, then starts the service. */
    @Test
    public void optionEnabledDeletesCachedRowAndStartsService() {
        // A row for the SSID that setUp joined, so its removal can be seen.
        TimeZoneCacheUtil.insertTimeZone(record("Home", "Asia/Tokyo"));
        application.sendBroadcast(new Intent(OPTION_ENABLED));
        assertEquals(AutomaticTimeZoneService.class.getName(),
                nextStartedService().getComponent().getClassName());
        assertNull(TimeZoneCacheUtil.retrieveTimeZone("Home"));
    }

    /** On a cache miss the web service's answer sets, notifies, persists and caches the zone. */
    @Test
    public void cacheMissTakesZoneFromWebService() throws Exception {
        serve("Europe/Berlin");
        // No row is cached, so the zone can only come from the server.
        runService();

        assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
        Notification notification = shadowOf((NotificationManager) application
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(application.getString(R.string.notification_content_title,
                TimeZone.getTimeZone("Europe/Berlin").getDisplayName()),
                shadowOf(notification).getContentTitle().toString());
        // The notified zone is kept in a global setting; UserAnswerTest shows the time zone change
        // receiver clearing it.
        assertEquals("Europe/Berlin", Settings.Global.getString(application.getContentResolver(),
                AutomaticTimeZoneUtil.NOTIFIED_TIME_ZONE));
        assertEquals("Europe/Berlin", TimeZoneCacheUtil.retrieveTimeZone("Home").getTimeZoneId());
        // The answer's country code goes into the guessed country setting as well: DE for this
        // zone.
        assertEquals("DE", Settings.Global.getString(application.getContentResolver(), "dcas_guessed_country"));
    }

    /** The request names the device by its serial number, and a body sent after the headers is read. */
    @Test
    public void webServiceGetsSerialNumberAndBodySentAfterHeaders() throws Exception {
        // Writes the static final Build.SERIAL, so the request can be checked for it.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "G000AB12");
        // Port 0 on loopback with a backlog of 1: the server takes the one connection the service
        // makes.
        ServerSocket slowServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        AtomicReference<String> requestLine = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try (Socket socket = slowServer.accept()) {
                requestLine.set(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                // +32400000 ms is 32400000 / 3600000 = +9 hours, which with country JP leads to
                // Asia/Tokyo, as asserted below.
                String body = "{\"countryCode\":\"JP\",\"localTimeOffsetInMillis\":\"+32400000\"}";
                OutputStream out = socket.getOutputStream();
                // The headers are flushed first and the body follows 300 ms later. If the body
                // were taken from the bytes that had arrived by then, it would be empty and the
                // Tokyo assertion would fail.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n").getBytes());
                out.flush();
                Thread.sleep(300);
                out.write(body.getBytes());
            } catch (Exception e) {
                // The assertions below fail.
            }
        });
        thread.start();
        System.setProperty(AuthenticatedURLConnection.SERVICE_ADDRESS_PROPERTY,
                "http://127.0.0.1:" + slowServer.getLocalPort());
        runService();
        // join ensures the server thread has finished and its write to requestLine is visible
        // before the assertions.
        thread.join();
        slowServer.close();

        // The trailing & ensures the dsn value ends there and is not the start of a longer one;
        // passing the request line as the message prints it on failure.
        assertTrue(requestLine.get(), requestLine.get().contains("dsn=G000AB12&"));
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }

    /** During OOBE with no service listening, OOBE is told of the failure. */
    @Test
    public void unreachableServiceDuringOobeTellsOobeOfFailure() throws Exception {
        // Marks OOBE as not completed, which is what makes the service report to OOBE.
        Settings.Secure.putInt(application.getContentResolver(), "oobe_completed", 0);
        // Binding port 0 and then closing leaves a port with nothing listening, so the service's
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty(AuthenticatedURLConnection.SERVICE_ADDRESS_PROPERTY,
                "http://127.0.0.1:" + closed.getLocalPort());
        runService();

        // The failure report is a started service intent: the finished action, the OOBE package
        // and a false status.
        Intent toOobe = shadowOf(application).getNextStartedService();
        assertEquals(AutomaticTimeZoneService.ACTION_ATZ_FINISHED, toOobe.getAction());
        assertEquals(AutomaticTimeZoneService.OOBE_PKG_NAME, toOobe.getPackage());
        assertFalse(toOobe.getBooleanExtra(AutomaticTimeZoneService.EXTRA_MESSAGE_ATZ_STATUS, true));
        // A failed request leaves the zone and the cache untouched.
        assertEquals("UTC", TimeZone.getDefault().getID());
        assertNull(TimeZoneCacheUtil.retrieveTimeZone("Home"));
    }

    /** A cached zone is set without asking the web service; a blocked SSID changes nothing. */
    @Test
    public void cacheHitSetsCachedZoneUnlessBlocked() throws Exception {
        // The server would answer Berlin, so getting Tokyo shows that the cache answered and the
        // server was not used.
        serve("Europe/Berlin");
        TimeZoneCacheUtil.insertTimeZone(record("Home", "Asia/Tokyo"));
        runService();
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());

        // Reset, so that any change in the second run would show.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The row stays (UserAnswerTest reads blocked rows back), but with it blocked the service
        // leaves the zone alone.
        TimeZoneCacheUtil.blockSsidFromTimeZoneDetection("Home");
        runService();
        assertEquals("UTC", TimeZone.getDefault().getID());
    }

    @Test
    public void currentSsidLosesQuotesAndPlaceholdersGiveNull() {
        assertEquals("Home", AutomaticTimeZoneUtil.getCurrentSsid(application));
        connectWifi(application, null);
        assertNull(AutomaticTimeZoneUtil.getCurrentSsid(application));
        // A WifiInfo whose getSSID returns "0x"; getCurrentSsid gives null for it, just as for a
        // missing SSID.
        WifiInfo noAccessPoint = new WifiInfo() {
            @Override
            public String getSSID() {
                return "0x";
            }
        };
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noAccessPoint);
        assertNull(AutomaticTimeZoneUtil.getCurrentSsid(application));
    }

    /**
     * parseJsonResponse is private, so it is called by reflection on an instance the system never
     * created; renaming it breaks this test at run time, not at compile time.
     */
    private Object parse(String json) throws Exception {
        Method parse = AutomaticTimeZoneService.class.getDeclaredMethod("parseJsonResponse",
                java.io.InputStream.class);
        parse.setAccessible(true);
        return parse.invoke(new AutomaticTimeZoneService(),
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The result's class is not named here, so its localTimeOffset field is read by reflection.
     */
    private static long offsetOf(Object timeZoneInfo) throws Exception {
        Field offset = timeZoneInfo.getClass().getDeclaredField("localTimeOffset");
        offset.setAccessible(true);
        return offset.getLong(timeZoneInfo);
    }

    @Test
    public void responseParsingTakesSignedOffsetsAndNeedsBothFields() throws Exception {
        // Signs are kept: "+3600000" parses to 3600000 and "-18000000" to -18000000.
        assertEquals(3600000, offsetOf(parse("{\"countryCode\":\"DE\",\"localTimeOffsetInMillis\":\"+3600000\"}")));
        assertEquals(-18000000, offsetOf(parse("{\"countryCode\":\"US\",\"localTimeOffsetInMillis\":\"-18000000\"}")));
        // A wrongly named offset field or a missing countryCode gives null, not a partial result.
        assertNull(parse("{\"countryCode\":\"DE\",\"localTimeOffset\":\"+3600000\"}"));
        assertNull(parse("{\"localTimeOffsetInMillis\":\"+3600000\"}"));
    }

    @Test
    public void cacheEvictsLeastRecentlyUsedPast250AndRefusesDuplicates() {
        AtzDatabaseWrapper cache = AtzDatabaseWrapper.getInstance();
        assertTrue(cache.addTimeZoneRecord(record("Oldest", "Asia/Tokyo")));
        // A second insert for an SSID that is already cached returns false.
        assertFalse(cache.addTimeZoneRecord(record("Oldest", "Europe/Berlin")));
        // Back-dates Oldest so that it is the least recently used row whatever the insert timing.
        cache.getWritableDatabase().execSQL("UPDATE timezonecache SET lastaccesstime = ? WHERE ssid = ?",
                new Object[] { "2000-01-01 00:00:00", "Oldest" });
        // Adds Net1 to Net249, 249 rows, which with Oldest makes 250.
        for (int i = 1; i < 250; i++) {
            assertTrue(cache.addTimeZoneRecord(record("Net" + i, "Asia/Tokyo")));
        }
        // At 250 rows nothing has been evicted.
        assertNotNull(cache.retrieveTimeZoneForSsid("Oldest"));
        // Net250 is the 251st row; Oldest, with the earliest lastaccesstime, is evicted and Net1
        // stays.
        assertTrue(cache.addTimeZoneRecord(record("Net250", "Asia/Tokyo")));
        assertNull(cache.retrieveTimeZoneForSsid("Oldest"));
        assertNotNull(cache.retrieveTimeZoneForSsid("Net1"));
    }
}
