/*
 * Stores one race lap as its total time, a best-lap flag and a list of RaceSplitDB rows copied
 * from the RaceLap entity. RaceDB builds these while copying a race.
 */
package com.fenriro.b55.entities.db;

import com.fenriro.b55.entities.RaceLap;
import com.fenriro.b55.entities.RaceSplit;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

public class RaceLapDB extends RealmObject {

    private RealmList<RaceSplitDB> splits;
    private long totalTime;
    private boolean isBestLap;

    public RaceLapDB() {
        splits = new RealmList<RaceSplitDB>();
    }

    public RaceLapDB(RaceLap lap) {
        totalTime = lap.getTotalTime();
        isBestLap = lap.isBestLap();
        splits = new RealmList<RaceSplitDB>();
        // Each split is copied into its own RaceSplitDB in the order getSplits returns them.
        for(RaceSplit split : lap.getSplits()) {
            splits.add(new RaceSplitDB(split));
        }
    }
    
    public List<RaceSplitDB> getSplits() {
        return splits;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public boolean isBestLap() {
        return isBestLap;
    }
}
