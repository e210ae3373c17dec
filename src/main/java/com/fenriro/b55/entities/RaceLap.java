/*
 * One lap of a race, held as a list of splits whose last splitTime is taken as the lap time. A lap
 * at or above 360000000 overflows, which makes isBestLap false whatever the stored flag and makes
 * getAverageSpeed return 0.
 */
package com.fenriro.b55.entities;

import com.fenriro.b55.entities.db.RaceLapDB;
import com.fenriro.b55.entities.db.RaceSplitDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RaceLap implements Serializable {

    private boolean isBestLap;
    private List<RaceSplit> splits;

    public RaceLap() {
        splits = new ArrayList<>();
    }

    public RaceLap(RaceLapDB raceLapDB) {
        isBestLap = raceLapDB.isBestLap();
        splits = new ArrayList<>();
        for (RaceSplitDB raceSplitDB : raceLapDB.getSplits())
            splits.add(new RaceSplit(raceSplitDB));
    }

    public List<RaceSplit> getSplits() {
        return splits;
    }

    public void addSplit(RaceSplit raceSplit) {
        splits.add(raceSplit);
    }

    public boolean isOverflow() {
        return getTotalTime() >= 360000000;
    }

    /**
     * Requires at least one split; with an empty list, get(-1) throws IndexOutOfBoundsException.
     */
    public long getTotalTime() {
        return splits.get(splits.size() - 1).getSplitTime();
    }

    public boolean isBestLap() {
        return !isOverflow() && isBestLap;
    }

    public void setBestLap(boolean bestLap) {
        isBestLap = bestLap;
    }

    /**
     * Computed in double as lapLength / 1000 * 3600 over time / 1000, then floored to two
     * decimals; for example, lapLength 1500 and time 90000 give 1.5 * 3600 / 90 = 60.0.
     */
    public float getAverageSpeed(int lapLength) {
        if (isOverflow())
            return 0;
        double average = (lapLength / 1000.0 * 3600.0 / (getTotalTime() / 1000.0));
		return (float) (Math.floor(average * 100) / 100);
    }

}
