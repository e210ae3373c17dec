package com.fenriro.b55.utils.timezones;

import java.util.TimeZone;

/**
 * The memo of one of the 2 times :<ul>
 * 	<li>MANUAL : no association with a time zone</li>
 * 	<li>AUTOMATIC : follows the phone's time zone</li>
 * 	<li>any other type : a city, read as a time zone id</li>
 * </ul>
 */
public class WatchTimeMemo {
	public static final String MANUAL = "MANUAL";
	public static final String AUTOMATIC = "AUTOMATIC";

	/**
	 * For a city this is the stored offset, which can differ from the zone's offset now.
	 */
	private final int offset;

	// type and the time zone computed from it
	private final String type;
	private final TimeZone timeZone;

	public WatchTimeMemo(String type, int offset) {
		this.type = type;
		// Any type other than MANUAL or AUTOMATIC is read as a zone id; TimeZone.getTimeZone gives
		// GMT for an unknown id.
		if (isCity()) {
			this.timeZone = TimeZone.getTimeZone(type);
		}
		else {
			this.timeZone = null;
		}
		this.offset = offset;
	}

	public String getType() {
		return type;
	}

	public boolean isManual() {
		// type must not be null, since equals is called on it.
		return type.equals(MANUAL);
	}

	public boolean isAutomatic() {
		return type.equals(AUTOMATIC);
	}

	public boolean isCity() {
		return !isManual() && !isAutomatic();
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public int getOffset() {
		return offset;
	}
}
