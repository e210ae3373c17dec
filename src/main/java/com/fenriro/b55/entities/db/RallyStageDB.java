/*
 * Stores one rally stage: its departure timestamp, penalty, fixed time and the splits copied from
 * a RallyStage entity. RallyDB creates one of these for each stage of the rally it copies.
 */
package com.fenriro.b55.entities.db;

import com.fenriro.b55.entities.RallySplit;
import com.fenriro.b55.entities.RallyStage;

import io.realm.RealmList;
import io.realm.RealmObject;

public class RallyStageDB extends RealmObject {

    private RealmList<RallySplitDB> splits;
    private long departureTimestamp;
    private long penalty;
    /**
     * Starts at -1 when built with the no-argument constructor; the copying constructor replaces
     * it with the stage's own value.
     */
    private long fixedTime = -1;

    public RallyStageDB() {
        splits = new RealmList<RallySplitDB>();
    }

    public RallyStageDB(RallyStage stage) {
        departureTimestamp = stage.getDepartureTimestamp();
        penalty = stage.getPenalty();
        fixedTime = stage.getFixedTime();
        splits = new RealmList<RallySplitDB>();
        // Splits are copied one by one, keeping the order getSplits returns.
        for (RallySplit split : stage.getSplits()) {
            splits.add(new RallySplitDB(split));
        }
    }
    
    public RealmList<RallySplitDB> getSplits() {
        return splits;
    }

    public long getDepartureTimestamp() {
        return departureTimestamp;
    }

    public long getPenalty() {
        return penalty;
    }

    public long getFixedTime() {
        return fixedTime;
    }
}
