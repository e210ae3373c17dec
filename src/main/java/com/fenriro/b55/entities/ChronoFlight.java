/*
 * Represents one recorded flight by its block-off, take-off, landing and block-on timestamps, its
 * block and flight durations, a local-time flag and two airport codes. An instance can be built
 * empty, converted from a ChronoFlightOld or copied from a ChronoFlightDB. It then formats its two
 * durations for CSV, display or decimal output through Utils, and every formatter turns a duration
 * of -1 into "-". Equality and ordering rest on takeOffTimestamp alone, so sorting flights puts
 * them in take-off order.
 */
package com.fenriro.b55.entities;

import com.fenriro.b55.entities.db.ChronoFlightDB;
import com.fenriro.b55.utils.Utils;

import java.io.Serializable;

public class ChronoFlight implements Serializable, Comparable<ChronoFlight> {
    private int initialWatchFlightNumber;
    private long blockOffTimestamp;
    private long takeOffTimestamp;
    private long landingTimestamp;
    private long blockOnTimestamp;
    private long blockDuration;
    private long flightDuration;
    private boolean isLocalTime;
    /**
     * Both airports default to "----", and that value remains whenever nothing sets them, as after
     * conversion from ChronoFlightOld.
     */
    private String takeoffAirport = "----", landingAirport = "----";

    public ChronoFlight() {
    }

    /**
     * ChronoFlightOld has no flight duration, so this constructor derives it as landing minus
     * take-off: take-off 1000 and landing 4600 give 3600. The airports keep their "----" defaults
     * because the old record has none.
     */
    public ChronoFlight(ChronoFlightOld oldFlight) {
        this.initialWatchFlightNumber = oldFlight.getInitialWatchFlightNumber();
        this.blockOffTimestamp = oldFlight.getBlockOffTimestamp();
        this.takeOffTimestamp = oldFlight.getTakeOffTimestamp();
        this.landingTimestamp = oldFlight.getLandingTimestamp();
        this.blockOnTimestamp = oldFlight.getBlockOnTimestamp();
        this.blockDuration = oldFlight.getBlockDuration();
        this.isLocalTime = oldFlight.isLocalTime();
        this.flightDuration = oldFlight.getLandingTimestamp() - oldFlight.getTakeOffTimestamp();
    }

    /**
     * The flight duration is copied as stored rather than recomputed from the timestamps.
     * initialWatchFlightNumber is not copied and stays 0, and the airport fields take whatever the
     * record returns in place of the defaults.
     */
    public ChronoFlight(ChronoFlightDB flightDB) {
        this.blockOffTimestamp = flightDB.getBlockOffTimestamp();
        this.takeOffTimestamp = flightDB.getTakeOffTimestamp();
        this.landingTimestamp = flightDB.getLandingTimestamp();
        this.blockOnTimestamp = flightDB.getBlockOnTimestamp();
        this.blockDuration = flightDB.getBlockDuration();
        this.isLocalTime = flightDB.isLocalTime();
        this.takeoffAirport = flightDB.getTakeoffAirport();
        this.landingAirport = flightDB.getLandingAirport();
        this.flightDuration = flightDB.getFlightDuration();
    }

    public long getFlightDuration() {
        return flightDuration;
    }

    public void setFlightDuration(long flightDuration) {
        this.flightDuration = flightDuration;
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

    public String getTakeoffAirport() {
        return takeoffAirport;
    }

    public void setTakeoffAirport(String takeoffAirport) {
        this.takeoffAirport = takeoffAirport;
    }

    public String getLandingAirport() {
        return landingAirport;
    }

    public void setLandingAirport(String landingAirport) {
        this.landingAirport = landingAirport;
    }

    /**
     * The duration is cast to int for Utils.formatTime. isExport is passed straight through as the
     * third argument, and the second argument is always true.
     */
    public String getFormattedCSVFlightTime(boolean isExport){
        if(flightDuration==-1){
            return "-";
        }
        return Utils.formatTime((int) flightDuration, true, isExport, false);
    }

    public String getFormattedCSVBlockTime(boolean isExport){
        if(blockDuration==-1){
            return "-";
        }
        return Utils.formatTime((int) blockDuration, true, isExport, false);
    }

    public String getFormattedDisplayFlightTime(int displayFormat) {return getFormattedDisplayTime(flightDuration,displayFormat);}
    public String getFormattedDisplayBlockTime(int displayFormat) {return getFormattedDisplayTime(blockDuration,displayFormat);}
    /**
     * Maps the four display formats onto the first two boolean arguments of Utils.formatTime: 0
     * gives (true, true), 1 gives (true, false), 2 gives (false, false) and 3 gives (false, true).
     * Any other format yields "-", the same as a -1 duration.
     */
    private String getFormattedDisplayTime(long duration,int displayFormat){
        if(duration==-1){
            return "-";
        }
        switch (displayFormat){
            case 0:
                return Utils.formatTime((int) duration, true, true, false);
            case 1:
                return Utils.formatTime((int) duration, true, false, false);
            case 2:
                return Utils.formatTime((int) duration, false, false, false);
            case 3:
                return Utils.formatTime((int) duration, false, true, false);
            default:
                return "-";
        }
    }

    public String getFormattedDecimalDisplayFlightTime(int displayFormat){
        return getFormattedDecimalTime(flightDuration,displayFormat);
    }
    public String getFormattedDecimalDisplayBlockTime(int displayFormat){
        return getFormattedDecimalTime(blockDuration,displayFormat);
    }
    /**
     * Formats 0, 1 and 3 pass 3, 2 and 3 to Utils.formatDecimalTime, with the flag set to true,
     * true and false in turn. Format 2 and any other value fall through to "-".
     */
    private String getFormattedDecimalTime(long duration,int displayFormat) {
        if (duration == -1) {
            return "-";
        }
        switch (displayFormat) {
            case 0:
                return Utils.formatDecimalTime((int) duration, 3, true);
            case 1:
                return Utils.formatDecimalTime((int) duration, 2, true);
            case 3:
                return Utils.formatDecimalTime((int) duration, 3, false);
            default:
                return "-";
        }
    }

    /**
     * Tests the same key as equals, the take-off timestamp only, but without a null or class
     * check, so a null argument throws NullPointerException.
     */
    public boolean isSimilarTo(ChronoFlight other) {
        return other.getTakeOffTimestamp() == this.getTakeOffTimestamp();
    }

    /**
     * Two flights with the same take-off timestamp are equal even if their airports, block times
     * or durations differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChronoFlight that = (ChronoFlight) o;

        return takeOffTimestamp == that.takeOffTimestamp;
    }

    /**
     * Sorts ascending by take-off timestamp and returns 0 exactly when equals is true. Comparing
     * the longs, rather than returning their difference, avoids overflow: 5 against 9 gives -1.
     */
    @Override
    public int compareTo(ChronoFlight o) {
        final long otherTimestamp = o.getTakeOffTimestamp();
        return takeOffTimestamp < otherTimestamp ? -1 : ((takeOffTimestamp == otherTimestamp) ? 0 : 1);
    }
}
