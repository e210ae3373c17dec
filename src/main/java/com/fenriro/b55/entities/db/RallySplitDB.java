/*
 * Stores one rally split as its split time and segment time, copied from a RallySplit when a stage
 * is converted.
 */
package com.fenriro.b55.entities.db;

import com.fenriro.b55.entities.RallySplit;

import io.realm.RealmObject;

public class RallySplitDB extends RealmObject {

    private long splitTime;
    private long segmentTime;

    /**
     * Realm's no-argument constructor leaves both times at zero.
     */
    public RallySplitDB() {
    }

    public RallySplitDB(RallySplit split) {
        splitTime = split.getSplitTime();
        segmentTime = split.getSegmentTime();
    }
    
    public long getSplitTime() {
        return splitTime;
    }

    public long getSegmentTime() {
        return segmentTime;
    }
}
