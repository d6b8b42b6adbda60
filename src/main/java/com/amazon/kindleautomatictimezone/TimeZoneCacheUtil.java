package com.amazon.kindleautomatictimezone;

import android.util.Log;

/**
 * Utility class which operates on time zone cache.
 * 
 */
class TimeZoneCacheUtil {
    /**
     * Thin wrappers over the AtzDatabaseWrapper singleton. Only insertTimeZone checks the result.
     */
    private static final String TAG = "TimeZoneCacheUtil";
    private static final boolean DBG = false;

    /**
     * Method retrieves time zone information for the given SSID if it is available in the cache database
     * @param ssid SSID to check for time zone information
     * @return {@link TimeZoneCacheRecord} containing the time zone information.
     *         Returns null if there is no record for the given    SSID
     */
    static TimeZoneCacheRecord retrieveTimeZone(final String ssid) {
        AtzDatabaseWrapper cacheDb = AtzDatabaseWrapper.getInstance();
        // Null when the SSID has no record.
        return cacheDb.retrieveTimeZoneForSsid(ssid);
    }

    /**
     * Method inserts Time Zone information for the given SSID into the cache
     * @param timeZoneCacheRecord {@link TimeZoneCacheRecord}
     */
    static void insertTimeZone(final TimeZoneCacheRecord timeZoneCacheRecord) {

        AtzDatabaseWrapper cacheDb = AtzDatabaseWrapper.getInstance();
        boolean success = cacheDb.addTimeZoneRecord(timeZoneCacheRecord);

        if (!success) {
            // A failure is only logged. The caller is not told.
            Log.e(TAG, "Caching time zone information faild for ssid = " + timeZoneCacheRecord.getSsid());
        }
    }

    /**
     * Marks SSID record in cache as Blocked
     * @param ssid SSID for which blocked status is to be set
     */
    static void blockSsidFromTimeZoneDetection(final String ssid) {
        AtzDatabaseWrapper cacheDb = AtzDatabaseWrapper.getInstance();
        // The outcome is not checked, so a missing record fails silently.
        cacheDb.setTimeZoneBlocked(ssid);
    }

    /**
     * Updates the Date of access for the cache time zone record associated with the given SSID
     * @param ssid SSID for which time zone information is to be updated
     */
    static void updateDateOfAccessForSsid(final String ssid) {
        AtzDatabaseWrapper cacheDb = AtzDatabaseWrapper.getInstance();
        cacheDb.updateTimeZoneRecordAccessDate(ssid);
    }

    /**
     * Method deletes cache record time zone record and removes it as a cached record.
     * @param ssid SSID parameter whose time zone record is to be removed
     */
    static void deleteTimeZoneRecordForSsid(final String ssid) {
        AtzDatabaseWrapper cacheDb = AtzDatabaseWrapper.getInstance();
        cacheDb.removeTimeZoneRecord(ssid);
    }
}
