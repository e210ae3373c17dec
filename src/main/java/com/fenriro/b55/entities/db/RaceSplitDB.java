/*
 * Stores one race split as its split time and segment time, copied from a RaceSplit when a lap is
 * converted.
 */
package com.fenriro.b55.entities.db;

import com.fenriro.b55.entities.RaceSplit;

import io.realm.RealmObject;

public class RaceSplitDB extends RealmObject {

    private long splitTime;
    private long segmentTime;

    /**
     * Realm's no-argument constructor leaves both times at zero.
     */
    public RaceSplitDB() {
    }

    public RaceSplitDB(RaceSplit split) {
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
