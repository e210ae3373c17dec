/*
 * Models a regularity rally as an ordered list of children, read through their target time,
 * measured time, achieved and goal flags and difference, plus a stored total time and a split
 * flag. In split mode most totals come from the last achieved child alone, treating its values as
 * running totals; otherwise they are sums over achieved children. Most totals return 0 when
 * isOverflow holds. removeRallyAndKeepConfiguration resets the results but keeps the children and
 * their targets.
 */
package com.fenriro.b55.entities;

import com.fenriro.b55.entities.db.RegRallyChildDB;
import com.fenriro.b55.entities.db.RegRallyDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RegRally implements Serializable, Comparable<RegRally> {

    private String name;
    /**
     * Chooses between last-child and summed totals in the methods below, and decides which value
     * isOverflow tests.
     */
    private boolean isSplit;
    private long departureTimestamp;
    /**
     * Stored separately from the child-derived totals; isOverflow reads it only in split mode.
     */
    private long totalTime;
    private List<RegRallyChild> childs;

    public RegRally() {
        childs = new ArrayList<>();
    }

    public RegRally(RegRallyDB regRallyDB) {
        name = regRallyDB.getName();
        isSplit = regRallyDB.isSplit();
        departureTimestamp = regRallyDB.getDepartureTimestamp();
        totalTime = regRallyDB.getTotalTime();
        childs = new ArrayList<>();
        for (RegRallyChildDB childDB: regRallyDB.getChilds()) {
            childs.add(new RegRallyChild(childDB));
        }
    }

    public List<RegRallyChild> getChilds() {
        return childs;
    }

    public void addChild(RegRallyChild child) {
        childs.add(child);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDepartureTimestamp() {
        return departureTimestamp;
    }

    public void setDepartureTimestamp(long departureTimestamp) {
        this.departureTimestamp = departureTimestamp;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public boolean isSplit() {
        return isSplit;
    }

    public void setSplit(boolean split) {
        isSplit = split;
    }

    /**
     * Returns the child just before the first unachieved one, or the last child when all are
     * achieved; an empty child (zero times, no goal) when none is. Achieved children are expected
     * to come first in the list.
     */
    private RegRallyChild getLastChildAchieved() {
        for (int i = 0; i < childs.size(); i++) {
            if (!childs.get(i).isAchieved())
                return i > 0 ? childs.get(i - 1) : new RegRallyChild();
        }
        return childs.isEmpty() ? new RegRallyChild() : childs.get(childs.size() - 1);
    }

    /**
     * In split mode, or at position 0, returns the child's target as stored; otherwise it returns
     * the difference from the previous child's target. For example, targets 60000 and 150000 give
     * 90000 for position 1. position must be a valid index.
     */
    public long getConfigurationTargetTime(int position) {
        long targetTime = childs.get(position).getTargetTime();
        if (isSplit() || position == 0) {
            return targetTime;
        } else {
            return targetTime - childs.get(position - 1).getTargetTime();
        }
    }

    /**
     * False when nothing is achieved, since getLastChildAchieved then returns a fresh child with
     * no goal.
     */
    public boolean isGoal() {
        return getLastChildAchieved().isGoal();
    }

    public boolean isStarted() {
        return getNbAchieved() != 0;
    }

    public int getNbPlanned() {
        return childs.size();
    }

    public int getNbAchieved() {
        int nb = 0;
        for (RegRallyChild child : childs) {
            if (child.isAchieved())
                nb++;
        }
        return nb;
    }

    /**
     * Split mode takes the last achieved child's measured time; otherwise the achieved measured
     * times are summed, so 40000 and 45000 give 85000. Unlike getTotalTargetTime, this does not
     * skip achieved children that overflow.
     */
    public long getTotalMeasuredTime() {
        if (isOverflow())
            return 0;
        if (isSplit()) {
            return getLastChildAchieved().getMeasuredTime();
        }
        long cumulativeTime = 0;
        for (RegRallyChild child : childs) {
            if (child.isAchieved())
                cumulativeTime += child.getMeasuredTime();
        }
        return cumulativeTime;
    }

    /**
     * Has no whole-rally overflow check; in non-split mode it skips children that are unachieved
     * or that overflow.
     */
    public long getTotalTargetTime() {
        long cumulativeTime = 0;
        if (isSplit()) {
            return getLastChildAchieved().getTargetTime();
        } else {
            for (RegRallyChild child : childs) {
                if (!child.isAchieved())
                    continue;
                if (!child.isOverflow())
                    cumulativeTime += child.getTargetTime();
            }
        }
        return cumulativeTime;
    }

    /**
     * Adds only negative differences, so the result is 0 or below. For example, differences -200,
     * 300 and -100 give -300 here and 300 from getTotalLateTime.
     */
    public long getTotalEarlyTime() {
        if (isOverflow())
            return 0;
        long earlyRegularityTime = 0;
        for (RegRallyChild child : childs) {
            if (child.isAchieved() && child.getDifference() < 0) {
                earlyRegularityTime += child.getDifference();
            }
        }
        return earlyRegularityTime;
    }

    public long getTotalLateTime() {
        if (isOverflow())
            return 0;
        long lateRegularityTime = 0;
        for (RegRallyChild child : childs) {
            if (child.isAchieved() && child.getDifference() > 0) {
                lateRegularityTime += child.getDifference();
            }
        }
        return lateRegularityTime;
    }

    /**
     * Unlike getTotalDifferenceTime, this ignores both overflow and split mode and always reads
     * the last achieved child.
     */
    public long getLastSplitTotalDifferenceTime() {
        return getLastChildAchieved().getDifference();
    }

    /**
     * With the same differences -200, 300 and -100, non-split mode returns 0 because early and
     * late cancel out.
     */
    public long getTotalDifferenceTime() {
        if (isOverflow()) {
            return 0;
        }
        if (isSplit()) {
            return getLastChildAchieved().getDifference();
        }
        long totalDifferenceTime = 0;
        for (RegRallyChild child : childs) {
            if (child.isAchieved()) {
                totalDifferenceTime += child.getDifference();
            }
        }
        return totalDifferenceTime;
    }

    /**
     * Always sums over achieved children, even in split mode, whereas
     * getTotalAbsoluteDifferenceTime reads only the last achieved child in that mode.
     */
    public long getTotalAbsoluteDifferenceSplitTimeCumulated() {
        if (isOverflow()) {
            return 0;
        }
        long totalDifference = 0;
        for (RegRallyChild child : childs) {
            if (child.isAchieved()) {
                totalDifference += child.getAbsoluteDifference();
            }
        }
        return totalDifference;
    }

    public long getTotalAbsoluteDifferenceTime() {
        if (isOverflow()) {
            return 0;
        }
        if (isSplit()) {
            return getLastChildAchieved().getAbsoluteDifference();
        }
        long sumDifference = 0;
        for (RegRallyChild child : childs) {
            if (child.isAchieved()) {
                sumDifference += child.getAbsoluteDifference();
            }
        }
        return sumDifference;
    }

    /**
     * Keeps every child and its target time, so getNbPlanned and getConfigurationTargetTime are
     * unchanged. It clears the achieved and goal flags and sets each measured time to 255000,
     * after which isStarted is false.
     */
    public void removeRallyAndKeepConfiguration() {
        for (RegRallyChild rallyChild : childs) {
            rallyChild.setAchieved(false);
            rallyChild.setGoal(false);
            rallyChild.setMeasuredTime(255000L);
        }
    }

    public void clearChilds() {
        childs.clear();
    }

    /**
     * Split mode tests the stored totalTime against 360000000; otherwise the result comes from
     * allChildsOverflow.
     */
    public boolean isOverflow() {
        return isSplit() ? getTotalTime() >= 360000000 : allChildsOverflow();
    }

    /**
     * True unless some child is both achieved and non-overflowing, so an empty list, or a rally
     * with nothing achieved, counts as overflowing and most totals report 0.
     */
    private boolean allChildsOverflow() {
        for (RegRallyChild child : childs) {
            if (!child.isOverflow() && child.isAchieved())
                return false;
        }
        return true;
    }

    /**
     * Compares derived totals, counts and the departure time; the name, the split flag and the
     * stored totalTime are not compared directly.
     */
    public boolean isSimilarTo(RegRally rally) {
        return rally.getTotalTargetTime() == getTotalTargetTime() && rally.getTotalMeasuredTime() == getTotalMeasuredTime()
                && rally.getTotalEarlyTime() == getTotalEarlyTime() && rally.getTotalLateTime() == getTotalLateTime()
                && rally.getDepartureTimestamp() == getDepartureTimestamp() && rally.getNbAchieved() == getNbAchieved()
                && rally.getNbPlanned() == getNbPlanned();
    }

    /**
     * Orders by the stored departure timestamp ascending, using comparisons so large long values
     * cannot overflow as a subtraction could.
     */
    @Override
    public int compareTo(RegRally rally) {
        long rallyDeparture = rally.getDepartureTimestamp();
        long internalDeparture = this.getDepartureTimestamp();
        return internalDeparture < rallyDeparture ? -1 : (internalDeparture == rallyDeparture ? 0 : 1);
    }

}
