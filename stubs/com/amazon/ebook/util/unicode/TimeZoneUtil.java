/*
 * Replacement for the e-book utility library's time zone lookup, handing on to the platform's ICU
 * time zone data.
 */
package com.amazon.ebook.util.unicode;

import android.icu.text.TimeZoneNames;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public final class TimeZoneUtil {

    private static final long MILLIS_PER_MINUTE = 60000;

    private TimeZoneUtil() {
    }

    /**
     * Finds a time zone of the country whose standard offset (the offset now when useStandardTime is
     * false) equals offsetMillis. Where several match, ICU's reference zone for the country of the
     * metazone that most of them share is taken (America/New_York for Eastern time in the US,
     * Australia/Sydney for Eastern time in Australia); without one, the first in alphabetical order.
     *
     * @return the zone's id, or "GMT+hh:mm" for the offset where no zone of the country matches
     */
    public static String getZoneId(String country, long offsetMillis, boolean useStandardTime) {
        long now = System.currentTimeMillis();
        List<String> matches = new ArrayList<>();
        for (String id : new TreeSet<>(TimeZone.getAvailableIDs(
                TimeZone.SystemTimeZoneType.CANONICAL_LOCATION, country, null))) {
            TimeZone zone = TimeZone.getTimeZone(id);
            if ((useStandardTime ? zone.getRawOffset() : zone.getOffset(now)) == offsetMillis) {
                matches.add(id);
            }
        }
        TimeZoneNames names = TimeZoneNames.getInstance(ULocale.ROOT);
        List<String> metaZones = new ArrayList<>();
        for (String id : matches) {
            metaZones.add(names.getMetaZoneID(id, now));
        }
        String chosen = null;
        int mostSharers = 0;
        for (int i = 0; i < matches.size(); i++) {
            String metaZone = metaZones.get(i);
            int sharers = Collections.frequency(metaZones, metaZone);
            if (metaZone != null && sharers > mostSharers
                    && matches.get(i).equals(names.getReferenceZoneID(metaZone, country))) {
                chosen = matches.get(i);
                mostSharers = sharers;
            }
        }
        if (chosen != null) {
            return chosen;
        }
        if (!matches.isEmpty()) {
            return matches.get(0);
        }
        long minutes = Math.abs(offsetMillis) / MILLIS_PER_MINUTE;
        return String.format("GMT%c%02d:%02d", offsetMillis < 0 ? '-' : '+', minutes / 60, minutes % 60);
    }
}
