/*
 * Keeps both states untouched, so its score rates the initial states as given.
 */
package com.fenriro.b55.utils.timezones;

public class AssumeValidStrategy extends AbstractStrategy {

	public AssumeValidStrategy(PhoneState phoneState, WatchState watchState) {
		super(phoneState, watchState);
	}

	@Override
	protected void adapt() {
	}

}
