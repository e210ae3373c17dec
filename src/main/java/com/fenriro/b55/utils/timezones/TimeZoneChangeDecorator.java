/*
 * Starting from a previous strategy, moves a memo's and its watch time's offset to the offset the
 * phone now implies when memo and watch agree with each other but not with it: Automatic memos
 * take the phone zone's offset, city memos in DST zones take their zone's offset at the phone
 * time. Each change is flagged per position.
 */
package com.fenriro.b55.utils.timezones;

public class TimeZoneChangeDecorator extends AbstractStrategy {
	public TimeZoneChangeDecorator(AbstractStrategy prev) {
		super(prev);
	}

	@Override
	protected void adapt() {
		for (TimePosition position : TimePosition.values()) {
			WatchTimeMemo watchTimeMemo = phoneState.getWatchTimeMemo(position);
			if (watchTimeMemo.isAutomatic()) {
				WatchTime watchTime = watchState.getWatchTime(position);
				// For example, memo and watch both at 3600000 ms while the phone is at 7200000 ms:
				// both are set to 7200000.
				if (watchTimeMemo.getOffset() == watchTime.getOffset() && phoneState.getOffset() != watchTime.getOffset()) {
					phoneState = phoneState.setWatchTimeMemo(position, new WatchTimeMemo(watchTimeMemo.getType(), phoneState.getOffset()));
					watchState = watchState.setWatchTime(position, new WatchTime(watchTime.getTime(), phoneState.getOffset()));
					addChanges(position.getPosition() == 1 ? FLAG_TIME1_TZ : FLAG_TIME2_TZ);
				}
			}
			else if (watchTimeMemo.isCity()) {
				WatchTime watchTime = watchState.getWatchTime(position);
				if (watchTimeMemo.getOffset() == watchTime.getOffset() &&			// memo and watch agree on the offset
						watchTimeMemo.getTimeZone().useDaylightTime() &&			// there is DST at play in the time zone
						watchTimeMemo.getTimeZone().getOffset(phoneState.getTime().getTime()) != watchTime.getOffset())	// the current offset of the city differs
				{
					int offset = watchTimeMemo.getTimeZone().getOffset(phoneState.getTime().getTime());
					phoneState = phoneState.setWatchTimeMemo(position, new WatchTimeMemo(watchTimeMemo.getType(), offset));
					watchState = watchState.setWatchTime(position, new WatchTime(watchTime.getTime(), offset));
					addChanges(position.getPosition() == 1 ? FLAG_TIME1_CITY_DST : FLAG_TIME2_CITY_DST);
				}
			}
		}
	}
}
