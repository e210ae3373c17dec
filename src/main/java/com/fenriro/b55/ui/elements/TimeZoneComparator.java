/*
 * Sorts time-zone maps in ascending order by the integer offset stored under the offset key; a
 * missing or non-numeric value makes Integer.parseInt throw NumberFormatException.
 */
package com.fenriro.b55.ui.elements;

import com.fenriro.b55.utils.Constants;

import java.util.Comparator;
import java.util.Map;

public class TimeZoneComparator implements Comparator<Map<String, String>> {

    @Override
    public int compare(Map<String, String> timeZone1, Map<String, String> timeZone2) {
        String timeZone1Offset = timeZone1.get(Constants.EXTRA_TIMEZONE_OFFSET);
        String timeZone2Offset = timeZone2.get(Constants.EXTRA_TIMEZONE_OFFSET);
        // The sign of the difference gives the order: offsets "-300" and "60" give -360, so the
        // first map sorts earlier.
        return Integer.parseInt(timeZone1Offset) - Integer.parseInt(timeZone2Offset);
    }
}
