/*
 * Checks one time position against its memo: offsets are compared first, and only if they match
 * must the watch and phone times lie within a tolerance; strategies use it for their scores and
 * for downgrades.
 */
package com.fenriro.b55.utils.timezones;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class TimeValidationHelper {
	/**
	 * Tolerance in seconds, which is 7.5 minutes; a difference of exactly 450 seconds already
	 * counts as a different time.
	 */
	private static final int SECONDS_TOLERANCE = 450;

	private TimeValidationHelper() {
		// no instantiation
	}

	public static boolean isValid(PhoneState phoneState, WatchState watchState, TimePosition timePosition) {
		WatchTimeMemo mode = phoneState.getWatchTimeMemo(timePosition);
		WatchTime watchTime = watchState.getWatchTime(timePosition);
		if (mode.isManual()) {
			return true;	// Manual times are not checked
		}
		else if (mode.isAutomatic()) {
			if (watchTime.getOffset() == phoneState.getOffset() && watchTime.getOffset() == mode.getOffset()) {
				return isSameTime(watchTime, phoneState);
			}
			else {
				return false;
			}
		}
		else {
			// City memos skip the stored memo offset and use the zone's offset at the phone time,
			// so DST is honoured.
			if (watchTime.getOffset() == mode.getTimeZone().getOffset(phoneState.getTime().getTime())) {
				return isSameTime(watchTime, phoneState);
			}
			else {
				return false;
			}
		}
	}

	public static boolean isSameTime(WatchTime time, PhoneState phoneState) {
		return isSameTime(time.getTime(), phoneState.getTime());
	}

	private static boolean isSameTime(Date date1, Date date2) {
		return Math.abs(getDateDiff(date1, date2, TimeUnit.SECONDS)) < SECONDS_TOLERANCE;
	}

	public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
		long diffInMillis = date2.getTime() - date1.getTime();
		return timeUnit.convert(diffInMillis,TimeUnit.MILLISECONDS);
	}
}
