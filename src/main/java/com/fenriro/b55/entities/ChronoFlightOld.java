/*
 * Serializable record of a flight in an older shape. It has block-off, take-off, landing and
 * block-on timestamps, a block duration, a watch flight number and a local-time flag, but no
 * flight duration and no airports. ChronoFlight has a constructor that reads these fields through
 * the getters and derives its flight duration from them. Equality and ordering each rest on a
 * single timestamp.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

public class ChronoFlightOld implements Serializable, Comparable<ChronoFlightOld> {

    private int initialWatchFlightNumber;
    private long blockOffTimestamp;
    private long takeOffTimestamp;
    private long landingTimestamp;
    private long blockOnTimestamp;
    private long blockDuration;
    private boolean isLocalTime;

    public ChronoFlightOld() {
    }

    public int getInitialWatchFlightNumber() {
        return initialWatchFlightNumber;
    }

    public void setInitialWatchFlightNumber(int initialWatchFlightNumber) {
        this.initialWatchFlightNumber = initialWatchFlightNumber;
    }

    public long getBlockOffTimestamp() {
        return blockOffTimestamp;
    }

    public void setBlockOffTimestamp(long blockOffTimestamp) {
        this.blockOffTimestamp = blockOffTimestamp;
    }

    public long getTakeOffTimestamp() {
        return takeOffTimestamp;
    }

    public void setTakeOffTimestamp(long takeOffTimestamp) {
        this.takeOffTimestamp = takeOffTimestamp;
    }

    public long getLandingTimestamp() {
        return landingTimestamp;
    }

    public void setLandingTimestamp(long landingTimestamp) {
        this.landingTimestamp = landingTimestamp;
    }

    public long getBlockOnTimestamp() {
        return blockOnTimestamp;
    }

    public void setBlockOnTimestamp(long blockOnTimestamp) {
        this.blockOnTimestamp = blockOnTimestamp;
    }

    public long getBlockDuration() {
        return blockDuration;
    }

    public void setBlockDuration(long blockDuration) {
        this.blockDuration = blockDuration;
    }

    public boolean isLocalTime() {
        return isLocalTime;
    }

    public void setIsLocalTime(boolean localTime) {
        isLocalTime = localTime;
    }


    /**
     * Two records are equal when their take-off timestamps match, and every other field is
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChronoFlightOld that = (ChronoFlightOld) o;

        return takeOffTimestamp == that.takeOffTimestamp;
    }

    /**
     * Orders ascending by block-off timestamp, comparing the longs directly so large values cannot
     * overflow: 7 against 7 gives 0, and 8 against 7 gives 1.
     */
    @Override
    public int compareTo(ChronoFlightOld o) {
        final long otherTimestamp = o.getBlockOffTimestamp();
        return blockOffTimestamp < otherTimestamp ? -1 : ((blockOffTimestamp == otherTimestamp) ? 0 : 1);
    }
}
