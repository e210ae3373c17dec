/*
 * Holds a timed flight as read-only fields: four timestamps, a flight and a block duration, a
 * local-time flag and the two airport codes. It does not extend RealmObject and offers only
 * getters, so it is a plain holder rather than a stored Realm record.
 */
package com.fenriro.b55.entities.db;

public class ChronoFlightDB {

    private long              flightDuration;
    private long              takeOffTimestamp;
    private long              blockOffTimestamp;
    private long              landingTimestamp;
    private long              blockOnTimestamp;
    private long              blockDuration;
    private boolean           isLocalTime;
    /**
     * Both airports start as the four-dash placeholder, so their getters return it rather than
     * null when no airport was given.
     */
    private String            takeoffAirport    = "----";
    private String            landingAirport    = "----";

    public ChronoFlightDB() {
        super();
    }

    public long getFlightDuration() {
        return flightDuration;
    }

    public long getTakeOffTimestamp() {
        return takeOffTimestamp;
    }

    public long getBlockOffTimestamp() {
        return blockOffTimestamp;
    }

    public long getLandingTimestamp() {
        return landingTimestamp;
    }

    public long getBlockOnTimestamp() {
        return blockOnTimestamp;
    }

    public long getBlockDuration() {
        return blockDuration;
    }

    public boolean isLocalTime() {
        return isLocalTime;
    }

    public String getTakeoffAirport() {
        return takeoffAirport;
    }

    public String getLandingAirport() {
        return landingAirport;
    }
}
