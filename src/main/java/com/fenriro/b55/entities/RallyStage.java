/*
 * A rally stage holding a departure time, a penalty and a list of splits whose last splitTime is
 * the stage time. A non-negative fixedTime overrides the measured result: the setter swaps the
 * splits for one split of that length, and such a stage never overflows.
 */
package com.fenriro.b55.entities;

import com.fenriro.b55.entities.db.RallySplitDB;
import com.fenriro.b55.entities.db.RallyStageDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RallyStage implements Serializable {

    /**
     * -1 marks that there is no fixed time; any value of 0 or more counts as fixed.
     */
    private long fixedTime = -1;
    private long departureTimestamp;
    private long penalty;
    private List<RallySplit> splits;

    public RallyStage() {
        splits = new ArrayList<>();
    }

    public RallyStage(RallyStageDB rallyStageDB) {
        departureTimestamp = rallyStageDB.getDepartureTimestamp();
        penalty = rallyStageDB.getPenalty();
        // Assigned directly rather than through setFixedTime, so the stored splits and penalty are
        // kept even when a fixed time is present.
        fixedTime = rallyStageDB.getFixedTime();
        splits = new ArrayList<>();
        for (RallySplitDB rallySplitDB : rallyStageDB.getSplits())
            splits.add(new RallySplit(rallySplitDB));
    }

    public List<RallySplit> getSplits() {
        return splits;
    }

    public void addSplit(RallySplit rallySplit) {
        splits.add(rallySplit);
    }

    /**
     * Needs at least one split; an empty list throws IndexOutOfBoundsException.
     */
    public long getTotalTime() {
        return splits.get(splits.size() - 1).getSplitTime();
    }

    public long getPenalty() {
        return penalty;
    }

    public void setPenalty(long penalty) {
        this.penalty = penalty;
    }

    public long getDepartureTimestamp() {
        return departureTimestamp;
    }

    public void setDepartureTimestamp(long departureTimestamp) {
        this.departureTimestamp = departureTimestamp;
    }

    public long getFixedTime() {
        return fixedTime;
    }

    // A fixed time replaces the measured splits with a single split and clears the penalty
    public void setFixedTime(long fixedTime) {
        this.fixedTime = fixedTime;
        if(isFixedTime()) {
            splits.clear();
            penalty = 0;
            RallySplit rallySplit = new RallySplit();
            rallySplit.setSplitTime(fixedTime);
            rallySplit.setSegmentTime(fixedTime);
            splits.add(rallySplit);
        }
    }

    public boolean isFixedTime() {
        return fixedTime >= 0;
    }

    /**
     * The fixed-time test comes first, so a fixed stage's split is never compared with the
     * 360000000 threshold.
     */
    public boolean isOverflow() {
        return !isFixedTime() && getTotalTime() >= 360000000;
    }

}
