/*
 * Holds a target time, a measured time and two flags, filled either through setters or copied from
 * a RegRallyChildDB. Once isOverflow() holds, the measured-time, difference and goal getters
 * report 0 or false instead of the stored values.
 */
package com.fenriro.b55.entities;

import com.fenriro.b55.entities.db.RegRallyChildDB;

import java.io.Serializable;

public class RegRallyChild implements Serializable {

	private long targetTime;
	private long measuredTime;
	private boolean isAchieved;
	private boolean isGoal;

	public RegRallyChild() {
	}

	public RegRallyChild(final RegRallyChildDB childDB) {
		this.targetTime = childDB.getTargetTime();
		this.measuredTime = childDB.getMeasuredTime();
		this.isGoal = childDB.isGoal();
		this.isAchieved = childDB.isAchieved();
	}

	public long getTargetTime() {
		return targetTime;
	}

	public void setTargetTime(final long targetTime) {
		this.targetTime = targetTime;
	}

	public long getMeasuredTime() {
		// Returns 0 rather than the stored value while isOverflow() holds; the setter still stores
		// whatever it is given.
		return (isOverflow()) ? 0 : measuredTime;
	}

	public void setMeasuredTime(final long measuredTime) {
		this.measuredTime = measuredTime;
	}

	public boolean isAchieved() {
		return isAchieved;
	}

	public void setAchieved(final boolean isAchieved) {
		this.isAchieved = isAchieved;
	}

	public boolean isGoal() {
		return !isOverflow() && isGoal;
	}

	public void setGoal(final boolean isGoal) {
		this.isGoal = isGoal;
	}

	/**
	 * Signed result, e.g. target 1000 and measured 1250 give 250, while measured 750 gives -250.
	 */
	public long getDifference() {
		return (isOverflow()) ? 0 : measuredTime - targetTime;
	}

	/**
	 * Same gap without sign, so both examples above give 250.
	 */
	public long getAbsoluteDifference() {
		return (isOverflow()) ? 0 : Math.abs(targetTime - measuredTime);
	}

	/**
	 * Needs both the achieved flag and a measured time of at least 360000000, so a record not
	 * marked achieved never overflows, whatever its time.
	 */
	public boolean isOverflow() {
		return isAchieved && measuredTime >= 360000000L;
	}
}
