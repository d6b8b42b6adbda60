/*
 * Sets the device time zone from the current Wi-Fi network each time the service is started. On a
 * background thread it reads the SSID and tries a cached record for it first. If there is no
 * record, it asks a remote service for a country code and a local time offset, with retries, and
 * maps them to a zone ID. It then applies that zone, caches it and stores the country in a global
 * setting. It reports the outcome to the setup (OOBE) package while setup is active, then posts
 * stopSelf back through the handler made in onCreate.
 */
package com.amazon.kindleautomatictimezone;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.JsonReader;
import android.util.Log;

import com.amazon.ebook.util.unicode.TimeZoneUtil;
import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPInit;
import com.amazon.identity.auth.request.NoCredentialsException;
import com.amazon.retry.RetryPolicy;
import com.amazon.retry.RetryingCallable;
import com.amazon.retry.policies.DelayPostProcessors;
import com.amazon.retry.policies.ExponentialBackoffRetryPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class AutomaticTimeZoneService extends Service {

    /**
     * Log tag shared by every log call in the service.
     */
    private static final String TAG = "AutomaticTimeZoneService";

    private static final boolean DBG = false;

    // Intent class variables
    /**
     * Action the listeners to broadcast
     */
    public  static final String ACTION_ATZ_FINISHED = "com.amazon.kindleautomatictimezone.ATZ_FINISHED_ACTION";

    // Get Customer Time Zone class variables
    private static final String GET_CUSTOMER_TIME_ZONE = "getCustomerTimezone";
    private static final String VERSION = "version";
    private static final String VERSION_NO = "1_1";
    private static final String PREFERENCES = "preferences";
    private static final String DSN = "dsn";
    private static final String DEVICE_TYPE = "devicetype";
    private static final String HTTPS = "https";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String LOCAL_TIME_OFFSET = "localTimeOffset";
    private static final String LOCAL_TIME_OFFSET_IN_MILLIS = "localTimeOffsetInMillis";

    // Request header class variables
    private static final String CONNECTION = "connection";
    private static final String CONNECTION_PROPERTY = "keep-alive";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION = "application/json";
    private static final String CONTENT_TYPE_PROPERTY = "application/json; charset=UTF-8";
    private static final String REQUEST = "x-requested-with";
    private static final String REQUEST_PROPERTY = "XMLHttpRequest";
    private static final String HTTP_ACCEPT = "accept";
    private static final String ACCEPT = "Accept";
    private static final String ACCEPT_VALUE_JSON = "application/json, text/javascript, */*";
    private static final String ENCODING = "content-encoding";
    private static final String ENCODING_VALUE_AMAZON = "amz-1.0";
    private static final String GET = "GET";

    private static final String DCAS_GUESSED_COUNTRY = "dcas_guessed_country";

    public  static final String OOBE_PKG_NAME = "com.amazon.kindle.otter.oobe";
    public  static final String EXTRA_MESSAGE_ATZ_STATUS
                                  = "com.amazon.kindleautomatictimezone.MESSAGE_ATZ_STATUS";

    private static final long MILLISECS_PER_HOUR = 3600000;

    private static final String STATE_TIMEZONE_KEY  =  "timezone";

    private static final String DEVICE_OLD_TIME_ZONE_ID = "deviceOldTimeZone";

    /**
     * Connect and read timeouts plus retry settings; the OOBE_ACTIVE set (2 attempts, 20 s
     * timeouts) is chosen while setup runs, the other set (6 attempts, 45 s timeouts) otherwise.
     */
    private static final int WIFI_CONNECTION_TIMEOUT_IN_MILLISECS = 45000;
    private static final int WIFI_CONNECTION_TIMEOUT_IN_MILLISECS_IN_OOBE_ACTIVE = 20000;
    private static final int NUM_ATTEMPTS = 6;
    private static final int NUM_ATTEMPTS_IN_OOBE_ACTIVE = 2;
    private static final double BACK_OFF_COEFFICIENT = 4.0;
    private static final double BACK_OFF_COEFFICIENT_IN_OOBE_ACTIVE = 1.0;
    private static final long MULTIPLIER_IN_MILLISECS = 15000;
    private static final long MULTIPLIER_IN_MILLISECS_IN_OOBE_ACTIVE = 1000;
    private static final String SSID = "ssid";
    /**
     * Passed as the third argument to TimeZoneUtil.getZoneId together with the server's country
     * code and offset.
     */
    private static final boolean USE_STANDARD_TIME = true;

    /**
     * Created in onCreate, on the thread that runs onCreate, so that stopSelf can be posted back
     * to that thread from the background task.
     */
    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only used through startService and
        // onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        // Initializes the account library before any account lookup or authenticated connection
        // made later on the request path.
        MAPInit.getInstance(this).initialize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The lookup does network I/O and waits through retries, so it runs on AsyncTask's
        // background executor instead of the main thread.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                String ssid = AutomaticTimeZoneUtil.getCurrentSsid(
                        AutomaticTimeZoneService.this.getApplicationContext());
                // With no current SSID (no Wi-Fi), neither the cache nor the server is consulted,
                // but the service is still stopped below.
                if (ssid != null) {
                    boolean timezoneUpdated = updateTimeZoneFromCache(ssid);
                    if (!timezoneUpdated) {
                        automaticTimeZoneUpdater(ssid);
                    }
                }
                // Runs last in the background task, after any update, so the service stops only
                // once this lookup has finished or been skipped.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        AutomaticTimeZoneService.this.stopSelf();
                    }
                });
            }
        });
        // The intent is never read, so a sticky restart with a null intent just repeats the
        // lookup.
        return START_STICKY;
    }

    /**
     * Returns true whenever a record exists for the SSID, even a blocked one, so a blocked SSID
     * suppresses both the server query and any zone change. Returns false only on a cache miss,
     * which makes the caller ask the server.
     */
    private boolean updateTimeZoneFromCache(String ssid) {
        TimeZoneCacheRecord cachedTimeZone = TimeZoneCacheUtil.retrieveTimeZone(ssid);
        if (null == cachedTimeZone) {
            return false;
        }
        // Access date is refreshed for blocked and unblocked records alike.
        TimeZoneCacheUtil.updateDateOfAccessForSsid(ssid);
        if (! cachedTimeZone.isBlocked()) {
            setDeviceTimeZoneAndNotifyUser(cachedTimeZone.getTimeZoneId(), ssid);
        }

        return true;
    }

    /**
     * Server path for an SSID with no cache entry: query, map to a zone ID, apply, then record the
     * result in the cache and global settings.
     */
    private void automaticTimeZoneUpdater(String ssid) {
        TimeZoneInfo customerTimeZone = null;
        // Filled in and inserted only after a successful query; on failure nothing is cached, so
        // the next start queries the server again.
        TimeZoneCacheRecord cachedTimeZone = new TimeZoneCacheRecord();

        try {
            // Any exception, including one left after retries run out, is logged and leaves
            // customerTimeZone null, which the failure branch below handles.
            customerTimeZone = queryTimeZoneFromServerRetriable();
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (customerTimeZone == null) {
            Log.e(TAG, "Could not recieve Customer Timezone");
            // During setup, OOBE is told the lookup failed (status false, no SSID extra); outside
            // setup the failure is only logged.
            if (AutomaticTimeZoneUtil.isOobeActive()) {
                Intent intent = new Intent();
                intent.setAction(ACTION_ATZ_FINISHED);
                intent.setPackage(OOBE_PKG_NAME);
                intent.putExtra(EXTRA_MESSAGE_ATZ_STATUS, false);
                try {
                    startService(intent);
                    Log.i(TAG, "Information sent to OOBE");
                } catch (SecurityException se) {
                    Log.e(TAG, "Could not start OOBE Service to inform ATZ status", se);
                }
            }
            // Returning here skips the cache insert and the country setting, so a failed lookup
            // leaves no trace besides the logs.
            return;
        } else {
            Log.i(TAG, "DCAS Response: localTimeOffset: " + customerTimeZone.localTimeOffset +
                  " country code:" + customerTimeZone.countryCode);
        }

        // Turns the country code and millisecond offset into a zone ID.
        String retrievedTimeZoneID = TimeZoneUtil.getZoneId(
                                         customerTimeZone.countryCode,
                                         customerTimeZone.localTimeOffset, USE_STANDARD_TIME);

        // Applied before caching; even if this makes no change (same rules, or the automatic
        // option off), the zone is still cached below.
        setDeviceTimeZoneAndNotifyUser(retrievedTimeZoneID, ssid);

        //update cache
        cachedTimeZone.setBlockedStatus(false);
        cachedTimeZone.setTimeZoneId(retrievedTimeZoneID);
        cachedTimeZone.setSsid(ssid);
        cachedTimeZone.setCountryCode(customerTimeZone.countryCode);
        cachedTimeZone.setLocalTimeOffset(customerTimeZone.localTimeOffset);
        // Daylight-saving status of the new zone at this moment, stored with the record.
        cachedTimeZone.setDaylightSavingsStatus(TimeZone.getTimeZone(retrievedTimeZoneID)
            .inDaylightTime(new Date()));
        TimeZoneCacheUtil.insertTimeZone(cachedTimeZone);

        // Store the country code reported by DCAS
        Settings.Global.putString(AtzApplication.getAppContext().
                getContentResolver(), DCAS_GUESSED_COUNTRY, customerTimeZone.countryCode);

    }

    /**
     * Changes the system zone only when the new zone's rules differ from the current default and
     * the automatic time zone option is enabled; otherwise it does nothing. An ID that
     * TimeZone.getTimeZone does not know yields the GMT zone, so the comparison is made against
     * GMT.
     */
    private void setDeviceTimeZoneAndNotifyUser(String retrievedTimeZoneID, String ssid) {
        TimeZone deviceOldTimeZone = TimeZone.getDefault();
        TimeZone deviceNewTimeZone = TimeZone.getTimeZone(retrievedTimeZoneID);

        if (!deviceOldTimeZone.hasSameRules(deviceNewTimeZone)) {

            AlarmManager alarm = (AlarmManager) getSystemService(
                                         Context.ALARM_SERVICE);
            // With the option off, the zone is neither persisted nor set, and OOBE is not
            // informed.
            if ( AutomaticTimeZoneUtil.isAutomaticTimeZoneOptionEnabled(getApplicationContext())) {
                // Update info is persisted before the system zone is changed and the user is
                // notified.
                AutomaticTimeZoneUtil.persistTimeZoneUpdateInfo(retrievedTimeZoneID);
                // AlarmManager.setTimeZone changes the system-wide time zone, which needs the
                // SET_TIME_ZONE permission.
                alarm.setTimeZone(retrievedTimeZoneID);
                AutomaticTimeZoneUtil.notifyTimeZoneChange(retrievedTimeZoneID, deviceOldTimeZone,
                                                           ssid);
                if (AutomaticTimeZoneUtil.isOobeActive()) {
                    //Set intent for OOBE
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ATZ_FINISHED);
                    intent.setPackage(OOBE_PKG_NAME);
                    //put the ssid extra
                    intent.putExtra(AutomaticTimeZoneUtil.EXTRA_MESSAGE_SSID, ssid);
                    // On success OOBE gets both the SSID and status true, unlike the failure
                    // intent, which carries only status false.
                    intent.putExtra(EXTRA_MESSAGE_ATZ_STATUS, true);
                    // A SecurityException from reaching the OOBE service is logged, so the zone
                    // change already made stands.
                    try {
                        startService(intent);
                        Log.i(TAG, "Time zone set during OOBE to " +
                              deviceNewTimeZone.getDisplayName() + ". Information sent to OOBE");
                    } catch (SecurityException se) {
                        Log.e(TAG, "Could not start OOBE Service to inform ATZ status", se);
                    }
                } else {
                    Log.i(TAG, String.format("TimeZone changed from %s to %s",
                            deviceOldTimeZone.getDisplayName(), deviceNewTimeZone.getDisplayName()));
                }
            }
        }
    }
    /**
     * Create retry policy configuration for making
     * network calls to DCAS service. Depending on ATZ running in oobe or in
     * background assigns respective values specified.
     * @return newly created retry policy
     */
    public RetryPolicy makeRetryPolicy() {
        // The two builders differ only in backoff coefficient, attempt count and multiplier,
        // picked by whether OOBE is active when the policy is built. Both list the same four
        // exception types as recoverable: socket timeout, connection refused, unknown host and
        // missing credentials.
        ExponentialBackoffRetryPolicy.Builder policyBuilder;
        if (AutomaticTimeZoneUtil.isOobeActive()) {
            policyBuilder = new ExponentialBackoffRetryPolicy.Builder()
            .withBackoffCoefficient(BACK_OFF_COEFFICIENT_IN_OOBE_ACTIVE)
            .withMaxAttempts(NUM_ATTEMPTS_IN_OOBE_ACTIVE)
            .withMultiplierMillis(MULTIPLIER_IN_MILLISECS_IN_OOBE_ACTIVE)
            .withRecoverableThrowables(SocketTimeoutException.class,
                                       ConnectException.class,
                                       UnknownHostException.class,
                                       NoCredentialsException.class)
            .withDelayPostProcessor(
                DelayPostProcessors
                .createRandomAndLessThanDelayPostProcessor());
        } else {
            policyBuilder = new ExponentialBackoffRetryPolicy.Builder()
            .withBackoffCoefficient(BACK_OFF_COEFFICIENT)
            .withMaxAttempts(NUM_ATTEMPTS)
            .withMultiplierMillis(MULTIPLIER_IN_MILLISECS)
            .withRecoverableThrowables(SocketTimeoutException.class,
                                       ConnectException.class,
                                       UnknownHostException.class,
                                       NoCredentialsException.class)
            .withDelayPostProcessor(
                DelayPostProcessors
                .createRandomAndLessThanDelayPostProcessor());
        }
        return policyBuilder.build();
    }

    /**
     * getting the response with the help of a retrying callable
     * return time zone information received from Server
     */
    public TimeZoneInfo queryTimeZoneFromServerRetriable() throws Exception {
        // The policy is built per query, so the OOBE state at query time decides the retry
        // settings.
        RetryPolicy policy = makeRetryPolicy();
        Callable<Object> retrievedTimeZone = new Callable<Object>() {
            @Override
            public Object call() throws IOException {

                // IOExceptions thrown before the response stream is read reach the retrying
                // callable; a null result is returned as a normal value.
                return retrieveCustomerTimezoneFromServer();
            }
        };
        RetryingCallable<Object> callable = new RetryingCallable<Object>(retrievedTimeZone, policy);
        // The callable is typed Object, so its result is cast back to TimeZoneInfo; null passes
        // through the cast.
        return (TimeZoneInfo) callable.call();
    }

    /**
     * Method to Open Connection with Get Url Request
     * @param url
     * @param authenticationType
     * @param context
     * @param directedId
     * @param connMethod
     *            connection method string value
     * @return @HttpURLConnection
     * @throws IOException
     */
    private static HttpURLConnection openConnection(URL url,
            AuthenticationType authenticationType, Context context, String directedId,
            String connMethod)
                    throws IOException {
        // An authentication method is built for the given account on each call and wrapped around
        // the connection, which authenticates the request.
        AuthenticationMethodFactory authenticationMethodFactory =
                new AuthenticationMethodFactory(context, directedId);
        AuthenticationMethod authenticationMethod =
                authenticationMethodFactory.newAuthenticationMethod(authenticationType);
        HttpURLConnection urlConnection =
                AuthenticatedURLConnection.openConnection(url, authenticationMethod);
        urlConnection.setRequestProperty(CONTENT_TYPE, CONTENT_TYPE_PROPERTY);
        urlConnection.setRequestProperty(CONNECTION, CONNECTION_PROPERTY);
        urlConnection.setRequestProperty(REQUEST, REQUEST_PROPERTY);
        urlConnection.setRequestProperty(HTTP_ACCEPT, ACCEPT_VALUE_JSON);
        urlConnection.setRequestProperty(ENCODING, ENCODING_VALUE_AMAZON);
        // The HTTP method comes from the caller; the only caller shown passes GET.
        urlConnection.setRequestMethod(connMethod);
        urlConnection.setRequestProperty(ACCEPT, APPLICATION);
        // The OOBE state is read at each connection, so the 20 s or 45 s connect and read timeouts
        // follow setup state at request time.
        if (AutomaticTimeZoneUtil.isOobeActive()) {
            urlConnection.setConnectTimeout(WIFI_CONNECTION_TIMEOUT_IN_MILLISECS_IN_OOBE_ACTIVE);
            urlConnection.setReadTimeout(WIFI_CONNECTION_TIMEOUT_IN_MILLISECS_IN_OOBE_ACTIVE);
        } else {
            urlConnection.setConnectTimeout(WIFI_CONNECTION_TIMEOUT_IN_MILLISECS);
            urlConnection.setReadTimeout(WIFI_CONNECTION_TIMEOUT_IN_MILLISECS);
        }
        return urlConnection;
    }

    /**
     * Return the device type as String value.
     *
     * @param context
     * @return DeviceType
     */
    private static String getDeviceType(Context context) {
        // Returns null when the device data store throws; that null is then passed as the
        // devicetype query value.
        String deviceTypeObj = null;
        try {
            deviceTypeObj = DeviceDataStore.getInstance(context).getValue("DeviceType");
        } catch (DeviceDataStoreException ddse) {
            Log.e(TAG, "Getting Device Type Exception", ddse);
        }
        return deviceTypeObj;
    }

    /**
     * Method to construct url for GetCustomerTimeZone web service.
     *
     * @return URL, or null if it could not be constructed
     */
    private URL buildRequestUrl() {
        URL retUrl = null;
        // The hardware serial number is sent as the dsn query parameter.
        String uid = Build.SERIAL;
        try {
            Uri.Builder dcapUriBuilder = new Uri.Builder();
            // Builds an https URL with path getCustomerTimezone and query parameters version=1_1,
            // preferences=timezone, dsn and devicetype, in that order.
            dcapUriBuilder = dcapUriBuilder.scheme(HTTPS).authority("timezone-service.example")
                    .appendPath(GET_CUSTOMER_TIME_ZONE).appendQueryParameter(VERSION, VERSION_NO)
                    .appendQueryParameter(PREFERENCES, STATE_TIMEZONE_KEY)
                    .appendQueryParameter(DSN, uid).appendQueryParameter(DEVICE_TYPE,
                            getDeviceType(this));
            // A MalformedURLException is logged and leaves the result null, which the caller
            // checks before connecting.
            retUrl = new URL(dcapUriBuilder.build().toString());
        } catch (MalformedURLException mue) {
            Log.e(TAG, "Could not construct DCA endpoint", mue);
        }
        return retUrl;
    }

    /**
     * Method to connect Http for GetCustomerTimeZone web service
     *
     * @param context
     * @param connMethod
     *            pass the connection method here
     * @return HttpURLConnection
     * @throws IOException,MalformedURLException
     */
    private HttpURLConnection getAutomaticTimeZoneConnection(Context context, String connMethod)
            throws MalformedURLException, IOException {
        // Returns null only when the URL cannot be built; connection errors are thrown to the
        // caller.
        HttpURLConnection conn = null;
        URL url = buildRequestUrl();
        if (url == null) {
            return null;
        }
        // The current account's directed ID selects which credentials sign the request.
        String directedId = new MAPAccountManager(context).getAccount();
        conn = openConnection(url,
                AuthenticationType.ADPAuthenticator,
                context, directedId, connMethod);
        // The returned code is unused; the call sends the request now, so connect and timeout
        // exceptions surface here, inside the retried callable, rather than later while reading.
        conn.getResponseCode();
        return conn;
    }

    /**
     * Holds one server answer; -1 marks an offset that was not received.
     */
    private class TimeZoneInfo {
        String countryCode = null;
        long localTimeOffset = -1;
    }

    /**
     * IOExceptions from building or sending the request propagate to the retry policy, but one
     * thrown by getInputStream (as HttpURLConnection does for error status codes) is caught here
     * and turns into a null result.
     */
    private TimeZoneInfo retrieveCustomerTimezoneFromServer() throws IOException {
        InputStream response;
        TimeZoneInfo customerTimeZone = null;
        HttpURLConnection urlConnection = getAutomaticTimeZoneConnection(this, GET);
        if (urlConnection != null) {
            try {
                response = urlConnection.getInputStream();
                // A missing body or one of declared length 0 counts as no data, and null is returned
                // without parsing.
                if (response == null || urlConnection.getContentLength() == 0) {
                    Log.e(TAG, "No JSON Response from DCAS. Problem in recieving Data");
                    return customerTimeZone;
                }
                customerTimeZone = parseJsonResponse(response);
            } catch (IOException ioe) {
                Log.e(TAG, "IOexception receiving data", ioe);
            } finally {
                // Disconnects on every path once the stream has been checked and parsed.
                urlConnection.disconnect();
            }
        }
        return customerTimeZone;
    }

    /**
     * Reads one top-level JSON object, keeps countryCode and localTimeOffsetInMillis, and skips
     * every other key. Returns null unless both are present, and on malformed JSON or a wrong
     * token type.
     */
    private TimeZoneInfo parseJsonResponse(InputStream response) {
        JsonReader reader = null;
        String countryCode = null;
        long localTimeOffset = -1;
        TimeZoneInfo customerTimeZone = null;
        try {
            reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (COUNTRY_CODE.equals(name)) {
                    countryCode = reader.nextString();
                } else if (LOCAL_TIME_OFFSET_IN_MILLIS.equals(name)) {
                    // JsonReader.nextString also accepts a numeric token and returns its text, so
                    // the offset may be sent quoted or unquoted.
                    String receivedLto = reader.nextString();
                    NumberFormat format = NumberFormat.getInstance(Locale.US);

                    // Skip a leading '+' sign, which NumberFormat does not accept
                    ParsePosition parsePosition = new ParsePosition(
                            receivedLto.indexOf("+") >= 0 ? 1 : 0);
                    // Example: "+3600000" holds a '+', parsing starts at index 1 and gives
                    // 3600000; "-18000000" has none, parsing starts at 0 and gives -18000000. The
                    // '+' test looks anywhere in the string, not just at its start. Integral
                    // values in long range come back from NumberFormat as Long.
                    Long number = (Long) format.parse(receivedLto, parsePosition);
                    if (number != null) {
                        localTimeOffset = number;
                    } else {
                        Log.e(TAG, "Error in parsing Local Time offset");
                    }
                } else {
                    // Unknown keys are skipped, including nested objects and arrays, so extra
                    // fields do not break parsing.
                    reader.skipValue();
                }
            }
            reader.endObject();
            // A received offset of exactly -1 ms equals the unset marker, so such a response also
            // yields null.
            if ((countryCode != null) && (localTimeOffset != -1)) {
                customerTimeZone = new TimeZoneInfo();
                customerTimeZone.countryCode = countryCode;
                customerTimeZone.localTimeOffset = localTimeOffset;
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Error in processing json response", ioe);
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Error in processing json response", ise);
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the InputStreamReader and the response stream
                    // under it.
                    reader.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error in closing json reader", ioe);
                }
            }
        }
        return customerTimeZone;
    }

    @Override
    public void onDestroy() {
        // No extra cleanup; the handler needs none and the background task may still be running.
        super.onDestroy();
    }
}
