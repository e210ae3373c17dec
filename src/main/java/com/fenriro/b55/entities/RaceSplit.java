/*
 * One split of a race lap, holding a splitTime and a segmentTime that are copied from RaceSplitDB
 * or set directly; RaceLap reads the last split's splitTime as the lap total.
 */
package com.fenriro.b55.entities;

import com.fenriro.b55.entities.db.RaceSplitDB;

import java.io.Serializable;

public class RaceSplit implements Serializable {

    private long splitTime;
    private long segmentTime;

    public RaceSplit() {
    }

    public RaceSplit(RaceSplitDB raceSplitDB) {
        splitTime = raceSplitDB.getSplitTime();
        segmentTime = raceSplitDB.getSegmentTime();
    }

    public long getSplitTime() {
        return splitTime;
    }

    /**
     * Applies the same 360000000 threshold as RaceLap.isOverflow, but to this split alone.
     */
    public boolean isOverflow() {
        return getSplitTime() >= 360000000;
    }

    public void setSplitTime(long splitTime) {
        this.splitTime = splitTime;
    }

    public long getSegmentTime() {
        return segmentTime;
    }

    public void setSegmentTime(long segmentTime) {
        this.segmentTime = segmentTime;
    }
}
