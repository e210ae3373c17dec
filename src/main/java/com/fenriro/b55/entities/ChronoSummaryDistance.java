/*
 * Realm-persisted summary of a distance: an int distance, its unit code and a tachymeter value,
 * tagged with a lap-timer flag. Realm uses the public no-argument constructor to create instances,
 * and the accessors store values without any validation.
 */
package com.fenriro.b55.entities;

import io.realm.RealmObject;

import java.io.Serializable;

public class ChronoSummaryDistance extends RealmObject implements Serializable {
    private boolean isLapTimer;
    private int distance;
    private int unit;
    private int tachymeter;

    public ChronoSummaryDistance() {
    }

    public boolean isLapTimer() {
        return isLapTimer;
    }

    public void setIsLapTimer(boolean lapTimer) {
        isLapTimer = lapTimer;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getTachymeter() {
        return tachymeter;
    }

    public void setTachymeter(int tachymeter) {
        this.tachymeter = tachymeter;
    }
}
