/*
 * Exchanges the time 1 and time 2 memos, leaves the watch state as is, and flags FLAG_SWAP.
 */
package com.fenriro.b55.utils.timezones;

public class SwapStrategy extends AbstractStrategy {

	public SwapStrategy(PhoneState phoneState, WatchState watchState) {
		super(phoneState, watchState);
	}

	@Override
	protected void adapt() {
		phoneState = phoneState.swap();
		addChanges(FLAG_SWAP);
	}

}
