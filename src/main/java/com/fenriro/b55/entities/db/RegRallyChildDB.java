/*
 * Stores one entry of a regularity rally: its target time, measured time and the goal and achieved
 * flags, all copied from a RegRallyChild when RegRallyDB converts a rally.
 */
package com.fenriro.b55.entities.db;

import com.fenriro.b55.entities.RegRallyChild;

import io.realm.RealmObject;

public class RegRallyChildDB extends RealmObject {

    private long targetTime;
    private long measuredTime;
    private boolean isGoal;
    private boolean isAchieved;

    /**
     * Realm's no-argument constructor leaves both times at zero and both flags false.
     */
    public RegRallyChildDB() {
    }

    public RegRallyChildDB(RegRallyChild child) {
        targetTime = child.getTargetTime();
        measuredTime = child.getMeasuredTime();
        isGoal = child.isGoal();
        isAchieved = child.isAchieved();
    }

    public long getTargetTime() {
        return targetTime;
    }

    public long getMeasuredTime() {
        return measuredTime;
    }

    public boolean isGoal() {
        return isGoal;
    }

    public boolean isAchieved() {
        return isAchieved;
    }
    
}
