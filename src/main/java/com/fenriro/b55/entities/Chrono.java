/*
 * Stores one chronograph reading, identified by chronoNumber, as separate hour, minute, second and
 * hundredth fields plus a lap-timer flag. Extending RealmObject makes it a Realm-persisted model,
 * and Realm needs the public no-argument constructor to create instances. The setters do no
 * carrying or range checks, so 90 minutes stays 90 rather than becoming 1 hour 30.
 */
package com.fenriro.b55.entities;

import io.realm.RealmObject;

import java.io.Serializable;

public class Chrono extends RealmObject implements Serializable {
    private int chronoNumber;
    private int hour;
    private int minute;
    private int second;
    private int hundredth;
    private boolean isLapTimer;

    public Chrono() {
    }

    public boolean isLapTimer() {
        return isLapTimer;
    }

    public void setIsLapTimer(boolean lapTimer) {
        isLapTimer = lapTimer;
    }

    public int getChronoNumber() {
        return chronoNumber;
    }

    public void setChronoNumber(int chronoNumber) {
        this.chronoNumber = chronoNumber;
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
}
