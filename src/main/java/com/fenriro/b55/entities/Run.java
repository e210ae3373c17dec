/*
 * Represents a run built either from a stored RunDB or from live summaries, keeping its chronos,
 * total and distance summaries, and start timestamp. Equality, hashing and ordering all rest on
 * the start timestamp alone. As a result, runs sort by start, and two runs with the same start
 * count as equal whatever their chronos. Overflow and duration are both read from the total
 * summary.
 */
package com.fenriro.b55.entities;

import com.fenriro.b55.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class Run implements Serializable, Comparable<Run> {

	private boolean isLapTimer;
	private ArrayList<Chrono> chronos = new ArrayList<>();
	private long startTimestamp;
	private ChronoSummaryTotal chronoSummaryTotal;
	private ChronoSummaryDistance chronoSummaryDistance;

	public Run(final RunDB runDB) {
		this.isLapTimer = runDB.isLapTimer();
		this.startTimestamp = runDB.getStartTimestamp();
		// Adds the stored chronos to this object's own list, so adding or removing items here
		// leaves the RunDB list unchanged.
		this.chronos.addAll(runDB.getChronos());
		this.chronoSummaryDistance = runDB.getChronoSummaryDistance();
		this.chronoSummaryTotal = runDB.getChronoSummaryTotal();
	}

	public Run(final boolean isLapTimer,
	           final ArrayList<Chrono> chronos,
	           final ChronoSummaryTotal chronoSummaryTotal,
	           final ChronoSummaryStart startSummary,
	           final ChronoSummaryDistance chronoSummaryDistance) {
		this.isLapTimer = isLapTimer;
		// Keeps the caller's list itself, so later changes the caller makes to that list show up
		// in this run.
		this.chronos = chronos;
		this.chronoSummaryDistance = chronoSummaryDistance;
		// Only the start timestamp is taken from the start summary; the summary object itself is
		// not kept.
		this.startTimestamp = startSummary.getStartTimestamp();
		this.chronoSummaryTotal = chronoSummaryTotal;
	}

	public boolean isLapTimer() {
		return isLapTimer;
	}

	public ArrayList<Chrono> getChronos() {
		return chronos;
	}

	public ChronoSummaryDistance getChronoSummaryDistance() {
		return chronoSummaryDistance;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public ChronoSummaryTotal getChronoSummaryTotal() {
		return chronoSummaryTotal;
	}

	/**
	 * Needs a non-null total summary; for example, 99 hours is not overflow and 100 hours is.
	 */
	public boolean isOverflow() {
		return chronoSummaryTotal.getHour() >= 100;
	}

	/**
	 * Passes the total summary's hour, minute, second and hundredth to Utils.convertTimeInSeconds
	 * and returns its float result.
	 */
	public float getDuration() {
		return Utils.convertTimeInSeconds(chronoSummaryTotal.getHour(),
		                                  chronoSummaryTotal.getMinute(),
		                                  chronoSummaryTotal.getSecond(),
		                                  chronoSummaryTotal.getHundredth());
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Run run = (Run) o;

		// Chronos and summaries are ignored here, which keeps equals consistent with hashCode and
		// compareTo.
		return startTimestamp == run.startTimestamp;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit timestamp into 32 bits by XORing its high half into its low half, the
		// same scheme Long.hashCode uses.
		return (int) (startTimestamp ^ (startTimestamp >>> 32));
	}

	@Override
	public int compareTo(final Run another) {
		long anotherStartTimestamp = another.getStartTimestamp();
		// Compares rather than subtracting, so a large gap between timestamps cannot overflow an
		// int result; the order is ascending by start.
		return (startTimestamp < anotherStartTimestamp) ? -1 : ((startTimestamp == anotherStartTimestamp) ? 0 : 1);
	}
}
