/*
 * Models one timed race as a list of laps, each holding splits, and derives its totals from them.
 * Laps at or above the overflow threshold are skipped when summing time and length, and the race
 * overflows when the summed time is zero. The RaceDB constructor converts every stored lap into a
 * RaceLap. Races sort by departure timestamp.
 */
package com.fenriro.b55.entities;

import com.fenriro.b55.entities.db.RaceDB;
import com.fenriro.b55.entities.db.RaceLapDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Race implements Serializable, Comparable<Race> {

    private String name;
    private long departureTimestamp;
    private int length;
    private boolean isMiles;
    private List<RaceLap> laps;

    public Race() {
        laps = new ArrayList<>();
    }

    public Race(RaceDB raceDB) {
        name = raceDB.getName();
        departureTimestamp = raceDB.getDepartureTimestamp();
        length = raceDB.getLength();
        isMiles = raceDB.isMiles();
        laps = new ArrayList<>();
        for (RaceLapDB raceLapDB : raceDB.getLaps()) {
            laps.add(new RaceLap(raceLapDB));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RaceLap> getLaps() {
        return laps;
    }

    public void addLap(RaceLap raceLap) {
        laps.add(raceLap);
    }

    public long getDepartureTimestamp() {
        return departureTimestamp;
    }

    public void setDepartureTimestamp(long departureTimestamp) {
        this.departureTimestamp = departureTimestamp;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isMiles() {
        return isMiles;
    }

    public void setMiles(boolean miles) {
        isMiles = miles;
    }

    /**
     * Divides total length times 3600 by total time over 1000, then floors to two decimals. For
     * example, length 1000 with two valid laps gives 2.0, and a total time of 240000 gives 2 *
     * 3600 / 240 = 30.0. The overflow check runs first, which also keeps the divisor from being
     * zero.
     */
    public float getAverageSpeed() {
        if (isOverflow())
            return 0;
        double average = (getTotalLength() * 3600f / (getTotalTime() / 1000f));
		return (float) (Math.floor(average * 100) / 100);
    }

    /**
     * True with no laps, when every lap overflows, or when the valid lap times sum to 0.
     */
    public boolean isOverflow() {
        return getTotalTime() == 0;
    }

    public long getTotalTime() {
        long totalTime = 0;
        for (RaceLap lap : laps) {
            if (!lap.isOverflow())
                totalTime += lap.getTotalTime();
        }
        return totalTime;
    }

    /**
     * Each non-overflowing lap adds length / 1000, so overflowing laps drop out of the distance
     * just as they drop out of getTotalTime.
     */
    public float getTotalLength() {
        float lapLength = getLength() / 1000f;
        float totalLength = 0;
        for (RaceLap lap : laps) {
            if (!lap.isOverflow())
                totalLength += lapLength;
        }
        return totalLength;
    }

    /**
     * Compares the derived total time plus departure, length and unit; the name and the individual
     * laps are not compared.
     */
    public boolean isSimilarTo(Race newRace) {
        return newRace.getTotalTime() == getTotalTime() && newRace.getDepartureTimestamp() == getDepartureTimestamp()
                && newRace.getLength() == getLength() && newRace.isMiles() == isMiles();
    }

    /**
     * Orders by departure timestamp ascending, using comparisons rather than subtraction so large
     * long values cannot flip the sign.
     */
    @Override
    public int compareTo(Race race) {
        long raceDeparture = race.getDepartureTimestamp();
        return this.departureTimestamp < raceDeparture ? -1 : (this.departureTimestamp == raceDeparture ? 0 : 1);
    }
}
