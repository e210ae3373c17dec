package com.fenriro.b55.utils.timezones;

import java.util.Date;
import java.util.TimeZone;

/**
 * Time settings of the phone :<ul>
 * 	<li>the time zone</li>
 * 	<li>the current time</li>
 * 	<li>the memos of time 1 and time 2</li>
 * </ul>
 */
public class PhoneState {
	private final TimeZone timeZone;
	private final Date dateTime;

	private final WatchTimeMemo watchTimeMemo1;
	private final WatchTimeMemo watchTimeMemo2;

	/**
	 * Uses the default time zone and the current time
	 * @param memo1
	 * @param memo2
	 */
	public PhoneState(WatchTimeMemo memo1, WatchTimeMemo memo2) {
		// Captures the current instant once, and every later offset and comparison uses this same
		// instant.
		this(TimeZone.getDefault(), new Date(), memo1, memo2);
	}

	public PhoneState(TimeZone timeZone, Date dateTime, WatchTimeMemo memo1, WatchTimeMemo memo2) {
		this.timeZone = timeZone;
		this.dateTime = dateTime;
		watchTimeMemo1 = memo1;
		watchTimeMemo2 = memo2;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * Offset in milliseconds at the stored instant, so DST in effect at that date is included.
	 */
	public int getOffset() {
		return timeZone.getOffset(dateTime.getTime());
	}

	public Date getTime() {
		return dateTime;
	}

	/**
	 * Returns a new array on each call, so changing it does not alter this state.
	 */
	public WatchTimeMemo[] getWatchTimeMemos() {
		return new WatchTimeMemo[] {watchTimeMemo1, watchTimeMemo2};
	}

	public WatchTimeMemo getWatchTimeMemo(TimePosition timePosition) {
		switch (timePosition) {
		case TIME1:
			return watchTimeMemo1;
		case TIME2:
			return watchTimeMemo2;
		default:
			throw new IllegalArgumentException("timePosition can't be null");
		}
	}

	/**
	 * @param timePosition
	 * @param watchTimeMemo
	 * @return a new PhoneState instance; this one is immutable
	 */
	public PhoneState setWatchTimeMemo(TimePosition timePosition, WatchTimeMemo watchTimeMemo) {
		switch (timePosition) {
		case TIME1:
			// Copies the time zone, instant and the other memo and leaves this instance unchanged,
			// so callers must keep the returned state.
			return new PhoneState(timeZone, dateTime, watchTimeMemo, watchTimeMemo2);
		case TIME2:
			return new PhoneState(timeZone, dateTime, watchTimeMemo1, watchTimeMemo);
		default:
			throw new IllegalArgumentException("timePosition can't be null");
		}
	}

	/**
	 * Swaps the memos for time 1 and time 2
	 */
	public PhoneState swap() {
		return new PhoneState(timeZone, dateTime, watchTimeMemo2, watchTimeMemo1);
	}
}
