/*
 * Caches one time zone record per Wi-Fi SSID in a single SQLite table, and lets callers add,
 * fetch, block, refresh and remove records. One lazily created instance opens a database file in
 * the secured storage directory, and that file is shared across user profiles. Each cache method
 * is synchronized: it opens the database, does one operation and closes it in a finally block.
 * SQLite failures are logged and returned as false or null rather than thrown. The last access
 * time column drives eviction: an insert that pushes the table past 250 rows deletes the row with
 * the oldest access time.
 */
package com.amazon.kindleautomatictimezone;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.amazon.android.os.SharedAssetStorage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class AtzDatabaseWrapper extends SQLiteOpenHelper {

    private static final String TAG = "AtzDatabaseWrapper";

    /**
     * onUpgrade is empty, so raising this version changes no existing table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "TimeZoneCacheManager.db";
    /**
     * The journal sits beside the database, and onCreate shares it across profiles the same way.
     */
    private static final String DATABASE_JOURNAL = "TimeZoneCacheManager.db-journal";

    private static final String TABLE_TIME_ZONE_CACHE = "timezonecache";
    private static final String KEY_SSID = "ssid";
    private static final String KEY_TIME_ZONE = "timezone";
    private static final String KEY_BLOCKED_STATUS = "blockedstatus";
    private static final String KEY_COUNTRY_CODE = "countrycode";
    private static final String KEY_LOCAL_TIME_OFFSET = "localtimeoffset";
    private static final String KEY_DAY_LIGHT_SAVINGS_STATUS = "daylightsavingsstatus";
    private static final String KEY_LAST_ACCESS_TIME = "lastaccesstime";
    private static final String KEY_CREATION_DATE = "creationdate";

    /**
     * Because ssid is the primary key, inserting an SSID that is already cached conflicts and
     * insert returns -1. Both timestamps default to CURRENT_TIMESTAMP, which SQLite writes as UTC
     * text in the form "YYYY-MM-DD HH:MM:SS".
     */
    private static final String CREATE_TIME_ZONE_CACHE_TABLE = "CREATE TABLE timezonecache("
        + "ssid TEXT PRIMARY KEY,"
        + "timezone TEXT,"
        + "blockedstatus TEXT,"
        + "countrycode TEXT,"
        + "localtimeoffset INTEGER,"
        + "daylightsavingsstatus TEXT,"
        + "lastaccesstime DATETIME DEFAULT CURRENT_TIMESTAMP, "
        + "creationdate DATETIME DEFAULT CURRENT_TIMESTAMP )";

    // The SSID is passed as a bound argument.
    private static final String SSID_WHERE_CLAUSE = "ssid=?";

    /**
     * Deletes and updates here target one SSID or one oldest row, so exactly one affected row
     * counts as success.
     */
    private static final int NUM_ROWS_TO_DELETE = 1;
    private static final int NUM_ROWS_TO_UPDATE = 1;
    private static final int NO_ROWS_RETRIEVED = 0;
    /**
     * SQLiteDatabase.insert returns -1 when the row could not be inserted, including on a primary
     * key conflict.
     */
    private static final long ERROR_IN_INSERT = -1;

    /**
     * This matches every row tied at the oldest access time. If two rows share that second, both
     * are deleted, and the count check in addTimeZoneRecord then reports false.
     */
    private static final String QUERY_RECORD_TO_BE_DELETED = "lastaccesstime= (select min(lastaccesstime) from "
            + "timezonecache)";

    /*
     * Maximum number of records kept in the cache.
     */
    private static final long MAXIMUM_CACHE_SIZE = 250;

    private static final boolean DBG = false;

    /*
     * Timestamps are formatted in UTC.
     */
    private static final DateFormat TIMESTAMP_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
        Locale.US);
    static {
        // UTC with this pattern gives the same text as CURRENT_TIMESTAMP, so rows written by
        // SQLite defaults and by the update methods sort correctly when min() compares them as
        // strings.
        TIMESTAMP_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The JVM initializes this holder only on the first getInstance call, and does it exactly
     * once, so the instance is created lazily without explicit locking.
     */
    protected static final class AtzDatabaseWrapperHolder {
        static final AtzDatabaseWrapper INSTANCE = new AtzDatabaseWrapper();
    }

    public static AtzDatabaseWrapper getInstance() {
        return AtzDatabaseWrapperHolder.INSTANCE;
    }

    /**
     * Passing a full path as the name makes SQLiteOpenHelper open that file rather than one in the
     * app's default database folder. AtzApplication.getAppContext() must already return a context
     * when getInstance is first called.
     */
    protected AtzDatabaseWrapper() {
        super(AtzApplication.getAppContext(), AutomaticTimeZoneUtil.getSecuredStorageDirectoryPath() +
            DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file is first created, during the first getWritableDatabase or
     * getReadableDatabase call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        /*
         * Share the secured storage directory, the database and its journal across user profiles.
         */

        String securedStorageDirectory = AutomaticTimeZoneUtil.getSecuredStorageDirectoryPath();

        // A failed share is only logged, and the table is still created below.
        if (!SharedAssetStorage
            .shareFileOrDirectoryAcrossProfiles(securedStorageDirectory, true, true, true)) {
            Log.e(TAG, "Error in granting permission to access Secured storage from other profiles");
        }

        if (!SharedAssetStorage.shareFileOrDirectoryAcrossProfiles(securedStorageDirectory + DATABASE_NAME,
            true, true, false)) {
            Log.e(TAG, "Error in granting permission to access database from other profiles");
        }
        if (!SharedAssetStorage.shareFileOrDirectoryAcrossProfiles(securedStorageDirectory +
            DATABASE_JOURNAL, true, true, false)) {
            Log.e(TAG, "Error in granting permission to access database journal from other profiles");
        }
        // The table is created after the sharing attempts, inside the helper's creation
        // transaction.
        db.execSQL(CREATE_TIME_ZONE_CACHE_TABLE);
    }

    /**
     * Any version change leaves the existing schema and rows untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Adds the TimeZoneCache record to the database. If the database then holds more than the maximum
     * number of records, the least recently used record is removed.
     *
     * @return boolean success status. TRUE if the record addition was successful otherwise FALSE.
     */
    public synchronized boolean addTimeZoneRecord(TimeZoneCacheRecord timeZoneCacheRecord) {

        SQLiteDatabase sqLiteDatabase = null;
        ContentValues values = new ContentValues();
        boolean isSuccess = true;

        try {
            // Only the SSID is read back as a key. Country code, offset and daylight status are
            // stored but retrieveTimeZoneForSsid never reads them.
            values.put(KEY_SSID, timeZoneCacheRecord.getSsid());
            values.put(KEY_TIME_ZONE, timeZoneCacheRecord.getTimeZoneId());
            // Booleans are stored as the text "true" or "false" and parsed back with
            // Boolean.valueOf.
            values.put(KEY_BLOCKED_STATUS, Boolean.toString(timeZoneCacheRecord.isBlocked()));
            values.put(KEY_COUNTRY_CODE, timeZoneCacheRecord.getCountryCode());
            values.put(KEY_LOCAL_TIME_OFFSET, timeZoneCacheRecord.getLocalTimeOffset());
            values.put(KEY_DAY_LIGHT_SAVINGS_STATUS,
                    Boolean.toString(timeZoneCacheRecord.isInDayLightTime()));

            // lastaccesstime is not set here, so the new row gets CURRENT_TIMESTAMP and is the
            // newest entry.
            sqLiteDatabase = this.getWritableDatabase();

            // Record insertion in timezonecache table
            if (sqLiteDatabase.insert(TABLE_TIME_ZONE_CACHE, null, values) == ERROR_IN_INSERT) {
                isSuccess = false;
                Log.e(TAG, "Insert operation failed ");
            } else {
                /* Remove the Least Recently used record from the database
                 * if the database has exceeded its maximum capacity
                 */
                if (DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_TIME_ZONE_CACHE)
                        > MAXIMUM_CACHE_SIZE) {
                    // Worked example: with 250 rows, one insert makes 251, which is over the
                    // limit. The oldest row is deleted, leaving 250. At 250 rows or fewer, nothing
                    // is deleted.
                    int numRowsAffected = sqLiteDatabase.delete(TABLE_TIME_ZONE_CACHE,
                            QUERY_RECORD_TO_BE_DELETED, null);
                    // The insert has already committed when this reports false, so false does not
                    // mean the new record is absent.
                    if (numRowsAffected != NUM_ROWS_TO_DELETE) {
                        isSuccess = false;
                        Log.e(TAG, "Delete operation failed ");
                    }
                }
            }

        } catch (SQLiteException sqle) {
            isSuccess = false;
            Log.e(TAG, sqle.getMessage(), sqle);
        } finally {
            // Closing after every call means each method reopens the database on its next use.
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.close();
                } catch (SQLiteException sqle) {
                    Log.e(TAG, "Exception occured while closing Automatic Timezone Database",
                            sqle);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Sets the TimeZoneCache record corresponding to the given SSID in the database as blocked.
     *
     * @return boolean success status. TRUE if the record update was successful otherwise FALSE.
     */
    public synchronized boolean setTimeZoneBlocked(String ssid) {
        boolean isSuccessful = false;
        SQLiteDatabase sqLiteDatabase = null;
        ContentValues values = new ContentValues();

        try {
            // Blocking also refreshes the access time, which moves the record away from eviction.
            values.put(KEY_BLOCKED_STATUS, Boolean.toString(true));
            values.put(KEY_LAST_ACCESS_TIME, TIMESTAMP_FORMATTER.format(new Date()));
            sqLiteDatabase = this.getWritableDatabase();

            // Record update in timezonecache table
            int rows = sqLiteDatabase.update(TABLE_TIME_ZONE_CACHE, values, SSID_WHERE_CLAUSE,
                    new String[] { ssid });
            // SSID is the primary key, so 0 rows means the SSID is not cached and the result is
            // false.
            isSuccessful = rows == NUM_ROWS_TO_UPDATE;

            if (!isSuccessful) {
                Log.e(TAG, "Update operation on date and blockedstatus failed ");
            }

        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception occured while updating Automatic Timezone Database", sqle);
        } finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.close();
                } catch (SQLiteException sqle) {
                    Log.e(TAG, "Exception occured while closing Automatic Timezone Database",
                            sqle);
                }
            }
        }
        return isSuccessful;
    }

    /**
     * Updates the access time(Last saved time) of TimeZoneCache record in the database corresponding to the
     * given SSID, with the latest date.
     *
     * @return boolean success status. TRUE if the record update was successful otherwise FALSE.
     */
    public synchronized boolean updateTimeZoneRecordAccessDate(String ssid) {
        boolean isSuccess = false;
        SQLiteDatabase sqLiteDatabase = null;
        ContentValues values = new ContentValues();

        try {
            // Uses the same UTC text format as CURRENT_TIMESTAMP, so eviction ordering stays
            // consistent.
            values.put(KEY_LAST_ACCESS_TIME, TIMESTAMP_FORMATTER.format(new Date()));
            sqLiteDatabase = this.getWritableDatabase();

            // Record update in timezonecache table
            int rows = sqLiteDatabase.update(TABLE_TIME_ZONE_CACHE, values, SSID_WHERE_CLAUSE,
                    new String[] { ssid });
            // Returns false when no record exists for the SSID.
            isSuccess = rows == NUM_ROWS_TO_UPDATE;
            if (!isSuccess) {
                Log.e(TAG, "Update operation on date failed ");
            }

        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception occured while updating Automatic Timezone Database", sqle);
        } finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.close();
                } catch (SQLiteException sqle) {
                    Log.e(TAG, "Exception occured while closing Automatic Timezone Database",
                            sqle);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Retrieves TimeZoneCache record from the database corresponding to the given SSID. A cached record
     * which been blocked that is blockedstatus field is TRUE in database is also returned.
     *
     * @return corresponding TimeZoneCache record in case of success otherwise NULL.
     */
    public synchronized TimeZoneCacheRecord retrieveTimeZoneForSsid(String ssid) {
        // Reading a record does not change its access time; callers must call
        // updateTimeZoneRecordAccessDate to keep it from eviction.
        TimeZoneCacheRecord timeZoneCacheRecord = null;
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = this.getReadableDatabase();

            // Record Retrieved from timezonecache table
            cursor = sqLiteDatabase.query(TABLE_TIME_ZONE_CACHE, new String[] {
                    KEY_TIME_ZONE, KEY_BLOCKED_STATUS
            },
                    SSID_WHERE_CLAUSE, new String[] { ssid }, null, null, null);

            // An empty result leaves the record null, so null means either not cached or an error.
            if ((cursor != null) && (cursor.getCount() != NO_ROWS_RETRIEVED)) {
                cursor.moveToFirst();
                timeZoneCacheRecord = new TimeZoneCacheRecord();
                timeZoneCacheRecord.setSsid(ssid);
                // Boolean.valueOf returns false for a null value and ignores case, so only "true"
                // marks the record blocked.
                timeZoneCacheRecord.setBlockedStatus(
                        Boolean.valueOf(cursor.getString(cursor.getColumnIndex(KEY_BLOCKED_STATUS))));
                // Only the SSID, blocked status and time zone ID are filled in; the other fields
                // keep the record's defaults.
                timeZoneCacheRecord.setTimeZoneId(cursor.getString(cursor.getColumnIndex(KEY_TIME_ZONE)));
            }

        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception occured while retrieving timezone from database", sqle);
            timeZoneCacheRecord = null;
        } catch (CursorIndexOutOfBoundsException cursorException) {
            Log.e(TAG, "Exception occured while retrieving timezone from database", cursorException);
            timeZoneCacheRecord = null;
        } finally {
            // The cursor is closed before its database.
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.close();
                } catch (SQLiteException sqle) {
                    Log.e(TAG, "Exception occured while closing Automatic Timezone Database",
                            sqle);
                }
            }
        }
        return timeZoneCacheRecord;
    }

    /**
     * Removes the corresponding record of the given SSID from the database.
     *
     * @return boolean success status. TRUE if the record removal was successful otherwise FALSE.
     */
    public synchronized boolean removeTimeZoneRecord(String ssid) {
        boolean isSuccess = false;
        SQLiteDatabase sqLiteDatabase = null;

        try {
            sqLiteDatabase = this.getWritableDatabase();
            int numRowsAffected = sqLiteDatabase.delete(TABLE_TIME_ZONE_CACHE, SSID_WHERE_CLAUSE,
                    new String[] { ssid });
            // Deleting an SSID that is not cached affects 0 rows and returns false.
            isSuccess = numRowsAffected == NUM_ROWS_TO_DELETE;
            if (!isSuccess) {
                Log.e(TAG, "Delete operation failed ");
            }

        } catch (SQLiteException sqle) {
            Log.e(TAG, sqle.getMessage(), sqle);
        } finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.close();
                } catch (SQLiteException sqle) {
                    Log.e(TAG, "Exception occured while closing Automatic Timezone Database",
                            sqle);
                }
            }
        }
        return isSuccess;
    }
}
