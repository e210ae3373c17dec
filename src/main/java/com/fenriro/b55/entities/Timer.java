/*
 * Plain Serializable holder for the countdown timer's four int fields, filled through setters
 * after the no-arg constructor. Nothing checks ranges, so each field keeps whatever the caller
 * sets.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

/**
 * The watch countdown timer: hour, minute, second and alarm type (0 vibrate, 1 buzzer, 2 both).
 */
public class Timer implements Serializable {

    private int hour;
    private int minute;
    private int second;
    private int alarmType;

    /**
     * All fields start at 0: a zero-length timer with alarm type 0.
     */
    public Timer() {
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

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }
}
