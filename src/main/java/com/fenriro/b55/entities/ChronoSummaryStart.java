/*
 * Serializable start marker for a chronograph or lap timer, holding a lap-timer flag and a start
 * timestamp.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

public class ChronoSummaryStart implements Serializable {
    private boolean isLapTimer;
    private long startTimestamp;

    public ChronoSummaryStart() {
    }

    public ChronoSummaryStart(boolean isLapTimer, long startTimestamp) {
        this.isLapTimer = isLapTimer;
        this.startTimestamp = startTimestamp;
    }

    public boolean isLapTimer() {
        return isLapTimer;
    }

    public void setIsLapTimer(boolean lapTimer) {
        this.isLapTimer = lapTimer;
    }

    /**
     * The getter multiplies the stored value by 1000, while the setter and the constructor store
     * it unscaled. Setting 5 therefore returns 5000, and passing that result back to the setter
     * makes the next read 5,000,000.
     */
    public long getStartTimestamp() {
        return startTimestamp * 1000;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }
}
