/*
 * Serializable holder for two independent ints, a tachymeter value and a unit distance, set and
 * read through plain accessors with no validation or derived values.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

public class ChronoAdd implements Serializable {
    private int tachymeter;
    private int unitDistance;

    public ChronoAdd() {
    }

    public int getTachymeter() {
        return tachymeter;
    }

    public void setTachymeter(int tachymeter) {
        this.tachymeter = tachymeter;
    }

    public int getUnitDistance() {
        return unitDistance;
    }

    public void setUnitDistance(int unitDistance) {
        this.unitDistance = unitDistance;
    }
}
