package com.fenriro.b55.utils.timezones;

/**
 * A strategy adapts an initial phone state and watch state to reach a more valid time state of the watch.
 * With no changes it refers to the initial state.
 * A strategy exposes:<ul>
 * 		<li>its next phone state</li>
 * 		<li>its changes, as flag values</li>
 * 	</ul>
 * A validity score is also computed to help choose between many strategies.
 */
public abstract class AbstractStrategy {
	/** no change */
	public static final int FLAG_NO_CHANGE = 0;
	/** swap the memos of time 1 and time 2 */
	public static final int FLAG_SWAP = 1 << 0;
	/** mark time 1 as downgraded to Manual */
	public static final int FLAG_TIME1_DOWNGRADE = 1 << 1;
	/** mark time 2 as downgraded to Manual */
	public static final int FLAG_TIME2_DOWNGRADE = 1 << 2;
	/** mark time 1 time zone offset changed to the phone's offset */
	public static final int FLAG_TIME1_TZ = 1 << 3;
	/** mark time 2 time zone offset changed to the phone's offset */
	public static final int FLAG_TIME2_TZ = 1 << 4;
	/** mark time 1 city offset changed by DST */
	public static final int FLAG_TIME1_CITY_DST = 1 << 5;
	/** mark time 2 city offset changed by DST */
	public static final int FLAG_TIME2_CITY_DST = 1 << 6;

	/**
	 * Declaration order is the ranking. TimeAdapter compares scores with compareTo, so a later
	 * constant beats an earlier one.
	 */
	public static enum Score {
		SCORE_INVALID,
		SCORE_HALF_VALID,
		SCORE_ALL_VALID,
	}

	protected PhoneState phoneState;
	protected WatchState watchState;

	private Score score = Score.SCORE_INVALID;
	private int changes = 0;

	/**
	 * adapt runs inside this constructor, before any subclass field initializers. Subclasses must
	 * therefore keep their state in phoneState, watchState and changes. The score is computed only
	 * after adapt, on the adapted states.
	 */
	private AbstractStrategy(PhoneState phoneState, WatchState watchState, int changes) {
		this.phoneState = phoneState;
		this.watchState = watchState;
		this.changes = changes;

		adapt();

		computeValidityScore();
	}

	/**
	 * Creates an abstract strategy with no changes
	 * @param phoneState the initial phone state
	 * @param watchState the initial watch state
	 */
	protected AbstractStrategy(PhoneState phoneState, WatchState watchState) {
		this(phoneState, watchState, 0);
	}

	/**
	 * Refines an already adapted strategy
	 * @param prev the initial strategy
	 */
	protected AbstractStrategy(AbstractStrategy prev) {
		// Starts from the previous strategy's adapted states and keeps its flags, so this
		// strategy's adapt builds on top of that result.
		this(prev.phoneState, prev.watchState, prev.getChanges());
	}

	/**
	 * This method should be implemented by all the strategies. It defines how a strategy changes
	 * the phone and watch states to reach a more valid state of the whole.
	 */
	protected abstract void adapt();

	/**
	 * The validity score can be used to compare this instance to another
	 * @return the validity score of this strategy
	 */
	public final Score getScore() {
		return score;
	}

	/**
	 * @return the next phone state
	 */
	public final PhoneState getNextPhoneState() {
		return phoneState;
	}

	/**
	 * The changes applied to the initial states to reach the next phone state
	 * @return the changes as flag values
	 */
	public final int getChanges() {
		return changes;
	}

	/**
	 * This method can be called by subclasses to declare the changes already set to phoneState and watchState
	 */
	protected final void addChanges(int changes) {
		// Bitwise OR, so flags accumulate and adding a flag twice has no further effect.
		this.changes |= changes;
	}

	/**
	 * Computing the validity score will help compare strategies
	 */
	private void computeValidityScore() {
		// Both positions valid gives ALL_VALID, one valid gives HALF_VALID whichever it is, and
		// none valid gives INVALID.
		boolean validTime1 = TimeValidationHelper.isValid(phoneState, watchState, TimePosition.TIME1);
		boolean validTime2 = TimeValidationHelper.isValid(phoneState, watchState, TimePosition.TIME2);

		if (validTime1) {
			if (validTime2) {
				score = Score.SCORE_ALL_VALID;
			}
			else {
				score = Score.SCORE_HALF_VALID;
			}
		}
		else {
			if (validTime2) {
				score = Score.SCORE_HALF_VALID;
			}
			else {
				score = Score.SCORE_INVALID;
			}
		}
	}
}
