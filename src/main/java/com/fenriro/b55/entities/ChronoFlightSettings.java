/*
 * Serializable pair of int settings, a time reference and a time option, stored and returned
 * unchanged; their allowed values are set by the code that uses them.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

public class ChronoFlightSettings implements Serializable {
    private int timeRef;
    private int timeOption;

    public ChronoFlightSettings() {
    }

    public int getTimeRef() {
        return timeRef;
    }

    public void setTimeRef(int timeRef) {
        this.timeRef = timeRef;
    }

    public int getTimeOption() {
        return timeOption;
    }

    public void setTimeOption(int timeOption) {
        this.timeOption = timeOption;
    }
}
