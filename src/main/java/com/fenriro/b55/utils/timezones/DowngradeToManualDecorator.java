/*
 * Replaces each non-Manual memo whose watch time no longer matches with a Manual memo holding the
 * watch's offset, flagging a downgrade per position; when built from a previous strategy, it
 * starts from that strategy's states and flags.
 */
package com.fenriro.b55.utils.timezones;

public class DowngradeToManualDecorator extends AbstractStrategy {
	public DowngradeToManualDecorator(AbstractStrategy prev) {
		super(prev);
	}

	public DowngradeToManualDecorator(PhoneState phoneState, WatchState watchState) {
		super(phoneState, watchState);
	}

	@Override
	protected void adapt() {
		for (TimePosition position : TimePosition.values()) {
			WatchTimeMemo watchTimeMemo = phoneState.getWatchTimeMemo(position);
			if (!watchTimeMemo.isManual()) {					// don't downgrade Manual
				WatchTime watchTime = watchState.getWatchTime(position);
				// Any single mismatch is enough: the times differ by the tolerance or more, or the
				// watch offset differs from the memo's offset, from the city's current offset or
				// from the phone's.
				if (!TimeValidationHelper.isSameTime(watchTime, phoneState) ||
						watchTime.getOffset() != watchTimeMemo.getOffset() ||
						(watchTimeMemo.isCity() && watchTimeMemo.getTimeZone().getOffset(phoneState.getTime().getTime()) != watchTime.getOffset()) ||
						(watchTimeMemo.isAutomatic() && phoneState.getTimeZone().getOffset(phoneState.getTime().getTime()) != watchTime.getOffset()))
				{
					phoneState = phoneState.setWatchTimeMemo(position, new WatchTimeMemo(WatchTimeMemo.MANUAL, watchTime.getOffset()));
					addChanges(position.getPosition() == 1 ? FLAG_TIME1_DOWNGRADE : FLAG_TIME2_DOWNGRADE);
				}
			}
		}
	}
}
