package com.fenriro.b55.utils.timezones;

/**
 * The 2 time positions of the watch
 */
public enum TimePosition {
	/**
	 * getPosition, 1 or 2, selects the TIME1 or TIME2 change flags in the strategies.
	 */
	TIME1(1),
	TIME2(2);

	private final int position;

	TimePosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
