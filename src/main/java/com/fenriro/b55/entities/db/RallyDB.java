/*
 * Stores a rally in Realm by copying a Rally entity: the name, departure time and overall penalty
 * are copied directly. Each stage then becomes a RallyStageDB, which copies its own splits into
 * RallySplitDB rows. The result is one object tree that Realm saves together.
 */
package com.fenriro.b55.entities.db;

import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.RallyStage;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RallyDB extends RealmObject {

    /**
     * Keyed by departure timestamp, so each stored rally needs a distinct start value.
     */
    @PrimaryKey
    private long departureTimestamp;
    private String name;
    private RealmList<RallyStageDB> stages;
    private long penalty;

    public RallyDB() {
        stages = new RealmList<RallyStageDB>();
    }

    public RallyDB(Rally rally) {
        name = rally.getName();
        departureTimestamp = rally.getDepartureTimestamp();
        penalty = rally.getPenalty();
        stages = new RealmList<RallyStageDB>();
        // Stages keep the order given by rally.getStages.
        for (RallyStage stage : rally.getStages()) {
            stages.add(new RallyStageDB(stage));
        }
    }
    
    public long getDepartureTimestamp() {
        return departureTimestamp;
    }

    public String getName() {
        return name;
    }
    
    public RealmList<RallyStageDB> getStages() {
        return stages;
    }

    public long getPenalty() {
        return penalty;
    }
}
