package com.fenriro.b55.utils.timezones;

import java.util.Date;

/**
 * Date / time of the watch with its offset
 *  @see Date
 */
public class WatchTime {
	private final Date    dateTime;
	/**
	 * Compared for equality with TimeZone.getOffset results, so it is in milliseconds.
	 */
	private final int	  offset;

	/**
	 * Complete constructor
	 * @param dateTime the date / time
	 * @param offset the offset used in the watch
	 */
	public WatchTime(Date dateTime, int offset) {
		this.dateTime = dateTime;
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public Date getTime() {
		return dateTime;
	}
}
