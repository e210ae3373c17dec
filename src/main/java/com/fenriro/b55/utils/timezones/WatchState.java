package com.fenriro.b55.utils.timezones;

/**
 * State of the watch's 2 times
 */
public class WatchState {
	/**
	 * One time per TimePosition; set returns a new instance.
	 */
	private final WatchTime watchTime1;
	private final WatchTime watchTime2;

	public WatchState(WatchTime time1, WatchTime time2) {
		watchTime1 = time1;
		watchTime2 = time2;
	}

	public WatchTime getWatchTime(TimePosition timePosition) {
		switch (timePosition) {
		case TIME1:
			return watchTime1;
		case TIME2:
			return watchTime2;
		default:
			throw new IllegalArgumentException("timePosition can't be null");
		}
	}

	/**
	 * @param timePosition
	 * @param watchTime
	 * @return a new WatchState instance; this one is immutable
	 */
	public WatchState setWatchTime(TimePosition timePosition, WatchTime watchTime) {
		// The other position's time is carried over unchanged; callers must reassign the result,
		// as the decorators do.
		switch (timePosition) {
		case TIME1:
			return new WatchState(watchTime, watchTime2);
		case TIME2:
			return new WatchState(watchTime1, watchTime);
		default:
			throw new IllegalArgumentException("timePosition can't be null");
		}
	}
}
