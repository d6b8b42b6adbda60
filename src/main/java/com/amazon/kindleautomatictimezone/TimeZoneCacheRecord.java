/*
 * Plain mutable holder for one cached time zone entry keyed by SSID. It carries the zone ID,
 * country code, local offset, daylight flag and blocked flag, and TimeZoneCacheUtil passes it to
 * and from AtzDatabaseWrapper.
 */
package com.amazon.kindleautomatictimezone;

public class TimeZoneCacheRecord {

    private String ssid = null;
    private String timeZoneId = null;
    private boolean blockedStatus = false;
    private String countryCode = null;
    /**
     * -1 marks an offset that was never set, just as unset strings stay null and both flags stay
     * false.
     */
    private long localTimeOffset = -1;
    private boolean daylightSavingsStatus = false;

    public void setSsid(String ssidParam) {
        ssid = ssidParam;
    }

    public void setTimeZoneId(String timeZoneIdParam) {
        timeZoneId = timeZoneIdParam;
    }

    public void setBlockedStatus(boolean blockedStatusParam) {
        blockedStatus = blockedStatusParam;
    }

    public void setLocalTimeOffset(long localTimeOffsetParam) {
        localTimeOffset = localTimeOffsetParam;
    }

    public void setCountryCode(String countryCodeParam) {
        countryCode = countryCodeParam;
    }

    public void setDaylightSavingsStatus(boolean daylightSavingsStatusParam) {
        daylightSavingsStatus = daylightSavingsStatusParam;
    }

    public String getSsid() {
        return ssid;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public boolean isBlocked() {
        return blockedStatus;
    }

    public long getLocalTimeOffset() {
        return localTimeOffset;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isInDayLightTime() {
        return daylightSavingsStatus;
    }
}
