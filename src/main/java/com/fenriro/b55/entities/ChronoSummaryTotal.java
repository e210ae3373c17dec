/*
 * Realm-persisted total for a chronograph or lap-timer run, split into hour, minute, second and
 * hundredth fields plus a bestLap int. Realm needs the public no-argument constructor to create
 * instances. Values are stored as given, with no carrying between units and no range checks.
 */
package com.fenriro.b55.entities;

import io.realm.RealmObject;

import java.io.Serializable;

public class ChronoSummaryTotal extends RealmObject implements Serializable {
    private boolean isLapTimer;
    private int hour;
    private int minute;
    private int second;
    private int hundredth;
    /**
     * bestLap is a bare int, and nothing here ties it to the hour, minute, second or hundredth
     * fields.
     */
    private int bestLap;

    public ChronoSummaryTotal() {
    }

    public boolean isLapTimer() {
        return isLapTimer;
    }

    public void setIsLapTimer(boolean lapTimer) {
        isLapTimer = lapTimer;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getHundredth() {
        return hundredth;
    }

    public void setHundredth(int hundredth) {
        this.hundredth = hundredth;
    }

    public int getBestLap() {
        return bestLap;
    }

    public void setBestLap(int bestLap) {
        this.bestLap = bestLap;
    }
}
