/*
 * One split of a rally stage, holding a splitTime and a segmentTime. RallyStage reads the last
 * split's splitTime as the stage total, and for a fixed time it builds a single split with both
 * fields set to that time.
 */
package com.fenriro.b55.entities;

import com.fenriro.b55.entities.db.RallySplitDB;

import java.io.Serializable;

public class RallySplit implements Serializable {

    private long splitTime;
    private long segmentTime;

    public RallySplit() {
    }

    public RallySplit(RallySplitDB rallySplitDB) {
        splitTime = rallySplitDB.getSplitTime();
        segmentTime = rallySplitDB.getSegmentTime();
    }

    public long getSplitTime() {
        return splitTime;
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
