package com.fenriro.b55.utils.timezones;

import java.util.concurrent.TimeUnit;

/**
 * Strategy to adapt the initial phone and watch states :<br>
 * 	1 - keeping or swapping time 1 and time 2, with or without time zone changes<br>
 *  2 - downgrade the modes<br>
 */
public class TimeAdapter extends AbstractStrategy {
	/**
	 * @param phoneState the initial phone state
	 * @param watchState the initial watch state
	 */
	public TimeAdapter(PhoneState phoneState, WatchState watchState) {
		super(phoneState, watchState);
	}

	@Override
	protected void adapt() {
		// convert truncates to whole days, so a gap just under 48 hours still passes. On return no
		// flags are set and the initial states are scored.
		if (Math.abs(TimeValidationHelper.getDateDiff(phoneState.getTime(), watchState.getWatchTime(TimePosition.TIME1).getTime(), TimeUnit.DAYS)) > 1) {
			// phone and watch times are too far apart to adapt
			return;
		}
		AbstractStrategy assumeValid = new AssumeValidStrategy(phoneState, watchState);
		AbstractStrategy swap = new SwapStrategy(phoneState, watchState);
		// The decorators start from the adapted states of assumeValid and swap. This covers keep,
		// swap, keep with zone change and swap with zone change.
		AbstractStrategy[] strategies = new AbstractStrategy[] {assumeValid, swap, new TimeZoneChangeDecorator(assumeValid), new TimeZoneChangeDecorator(swap)};

		// take the best scored strategy
		AbstractStrategy best = strategies[0];
		for (int i = 1; i < strategies.length; i++) {
			// Strictly greater, so on a tie the earlier strategy in the array wins.
			if (strategies[i].getScore().compareTo(best.getScore()) > 0) {
				best = strategies[i];
			}
		}

		// adapt the last structures
		best = new DowngradeToManualDecorator(best);
		phoneState = best.getNextPhoneState();
		// The watch state is taken too, because the zone change rewrites watch offsets.
		watchState = best.watchState;
		addChanges(best.getChanges());
	}
}
