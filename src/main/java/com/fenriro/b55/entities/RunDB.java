/*
 * Stores a Run through Realm, with one field for each of the Run's values, and each side's
 * constructor copies from the other. The no-argument constructor is the form Realm uses, while the
 * Run constructor copies every field across. Chronos go into a RealmList rather than the ArrayList
 * that Run uses.
 */
package com.fenriro.b55.entities;

import io.realm.RealmList;
import io.realm.RealmObject;

public class RunDB extends RealmObject {

	private boolean isLapTimer;
	private RealmList<Chrono> chronos;
	private long startTimestamp;
	private ChronoSummaryTotal chronoSummaryTotal;
	private ChronoSummaryDistance chronoSummaryDistance;

	public RunDB() {
		// Starts with an empty list, so getChronos on a new object returns an empty list rather
		// than null.
		this.chronos = new RealmList<>();
	}

	public RunDB(final Run run) {
		this.chronos = new RealmList<>();
		this.isLapTimer = run.isLapTimer();
		this.startTimestamp = run.getStartTimestamp();
		// Adds the run's chronos to this object's own RealmList instead of sharing the Run's
		// ArrayList.
		this.chronos.addAll(run.getChronos());
		this.chronoSummaryDistance = run.getChronoSummaryDistance();
		this.chronoSummaryTotal = run.getChronoSummaryTotal();
	}

	public boolean isLapTimer() {
		return isLapTimer;
	}

	public void setIsLapTimer(boolean isLapTimer) {
		this.isLapTimer = isLapTimer;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public RealmList<Chrono> getChronos() {
		return chronos;
	}

	/**
	 * Replaces the whole list, so the list built in the constructor is dropped.
	 */
	public void setChronos(RealmList<Chrono> chronos) {
		this.chronos = chronos;
	}

	public ChronoSummaryDistance getChronoSummaryDistance() {
		return chronoSummaryDistance;
	}

	public void setChronoSummaryDistance(ChronoSummaryDistance chronoSummaryDistance) {
		this.chronoSummaryDistance = chronoSummaryDistance;
	}

	public ChronoSummaryTotal getChronoSummaryTotal() {
		return chronoSummaryTotal;
	}

	public void setChronoSummaryTotal(ChronoSummaryTotal chronoSummaryTotal) {
		this.chronoSummaryTotal = chronoSummaryTotal;
	}
}
