/*
 * Mutable, serializable holder of racing options: a hand-park flag each for race, rally and
 * reg-rally modes, a flag for a length in miles, and the race length as an int. It has plain
 * getters and setters and does no validation.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

public class RacingSettings implements Serializable {

    private boolean isRaceHandPark;
    private boolean isRallyHandPark;
    private boolean isRegRallyHandPark;

    private boolean isLengthInMiles;
    /**
     * raceLength is stored as given; isLengthInMiles only records the unit, and nothing here
     * converts the value.
     */
    private int raceLength;

    public boolean isRaceHandPark() {
        return isRaceHandPark;
    }

    public void setRaceHandPark(boolean raceHandPark) {
        isRaceHandPark = raceHandPark;
    }

    public boolean isRallyHandPark() {
        return isRallyHandPark;
    }

    public void setRallyHandPark(boolean rallyHandPark) {
        isRallyHandPark = rallyHandPark;
    }

    public boolean isRegRallyHandPark() {
        return isRegRallyHandPark;
    }

    public void setRegRallyHandPark(boolean regRallyHandPark) {
        isRegRallyHandPark = regRallyHandPark;
    }

    public boolean isLengthInMiles() {
        return isLengthInMiles;
    }

    public void setLengthInMiles(boolean lengthInMiles) {
        isLengthInMiles = lengthInMiles;
    }

    public int getRaceLength() {
        return raceLength;
    }

    public void setRaceLength(int raceLength) {
        this.raceLength = raceLength;
    }
}
