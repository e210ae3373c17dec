/*
 * Models a rally as a list of stages plus a rally-level penalty, and the RallyDB constructor
 * converts every stored stage. Totals skip stages whose isOverflow is true, and when every stage
 * overflows the whole rally overflows, so getPenalty, getTotalPenalty and getTotalTime return 0.
 * The rally has no departure time of its own; it is read from the first stage, and ordering relies
 * on that.
 */
package com.fenriro.b55.entities;

import com.fenriro.b55.entities.db.RallyDB;
import com.fenriro.b55.entities.db.RallyStageDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Rally implements Serializable, Comparable<Rally> {

    private String name;
    private long penalty;
    private List<RallyStage> stages;

    public Rally() {
        stages = new ArrayList<>();
    }

    public Rally(RallyDB rallyDB) {
        name = rallyDB.getName();
        penalty = rallyDB.getPenalty();
        stages = new ArrayList<>();
        for (RallyStageDB rallyStageDB : rallyDB.getStages()) {
            stages.add(new RallyStage(rallyStageDB));
        }
    }

    public List<RallyStage> getStages() {
        return stages;
    }

    public void addStage(RallyStage rallyStage) {
        stages.add(rallyStage);
    }

    public long getPenalty() {
        return isOverflow() ? 0 : penalty;
    }

    public long getTotalPenalty() {
        if (isOverflow()) {
            return 0;
        } else {
            long totalPenalty = 0;
            for (RallyStage stage : stages) {
                if (!stage.isOverflow()) {
                    totalPenalty += stage.getPenalty();
                }
            }
            return totalPenalty + penalty;
        }
    }

    public void setPenalty(long penalty) {
        this.penalty = penalty;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Needs at least one stage; an empty list throws IndexOutOfBoundsException, and that also
     * reaches compareTo and isSimilarTo.
     */
    public long getDepartureTimestamp() {
        return stages.get(0).getDepartureTimestamp();
    }

    /**
     * Adds each valid stage's time and penalty, then the rally penalty. For example, stage times
     * 60000 and 70000, stage penalties 1000 and 0, and a rally penalty of 5000 give 136000, while
     * getActualTotalTime gives 130000 and getTotalPenalty gives 6000.
     */
    public long getTotalTime() {
        if (isOverflow()) {
            return 0;
        } else {
            long totalTime = 0;
            for (RallyStage stage : stages) {
                if (!stage.isOverflow())
                    totalTime += stage.getTotalTime() + stage.getPenalty();
            }
            return totalTime + penalty;
        }
    }

    /**
     * Needs no rally-level overflow check, because when every stage overflows the loop adds
     * nothing and returns 0.
     */
    public long getActualTotalTime() {
        long totalTime = 0;
        for (RallyStage stage : stages) {
            if (!stage.isOverflow())
                totalTime += stage.getTotalTime();
        }
        return totalTime;
    }

    /**
     * An empty stage list also counts as overflowing, because the loop finds no valid stage.
     */
    public boolean isOverflow() {
        for (RallyStage stage : stages) {
            if (!stage.isOverflow())
                return false;
        }
        return true;
    }

    public boolean isSimilarTo(Rally newRally) {
        return newRally.getTotalTime() == getTotalTime() && newRally.getDepartureTimestamp() == getDepartureTimestamp()
                && newRally.getPenalty() == getPenalty();
    }

    @Override
    public int compareTo(Rally rally) {
        long rallyDeparture = rally.getDepartureTimestamp();
        long internalDeparture = this.getDepartureTimestamp();
        return internalDeparture < rallyDeparture ? -1 : (internalDeparture == rallyDeparture ? 0 : 1);
    }

}
