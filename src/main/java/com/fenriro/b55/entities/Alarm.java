/*
 * Plain data holder for one watch alarm: six int fields filled through the full constructor or the
 * setters and read back through the getters. Nothing is checked, so the ranges noted below hold
 * only if the code that fills it keeps them. Being Serializable, an instance can be passed whole,
 * for example as a serializable Intent extra.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

/**
 * One watch alarm. alarmId is 0..6, or -1 for the end of the list. alarmState 1 = on.
 * alarmDayOfWeek: bit i = day i (127 = every day), stored as received.
 */
public class Alarm implements Serializable {

    private int alarmId;
    private int alarmType;
    private int alarmState;
    private int alarmHour;
    private int alarmMinute;
    /**
     * Day mask kept as a plain int; for example, days 0 and 1 give 1 + 2 = 3.
     */
    private int alarmDayOfWeek;

    /**
     * Leaves every field at 0, so the alarm has id 0 and is not on until a setter changes it.
     */
    public Alarm() {
    }

    /**
     * Stores the arguments in the order given, with no range checks; the -1 end marker is accepted
     * like any other id.
     */
    public Alarm(int alarmId, int alarmType, int alarmState, int alarmHour, int alarmMinute, int alarmDayOfWeek) {
        this.alarmId = alarmId;
        this.alarmType = alarmType;
        this.alarmState = alarmState;
        this.alarmHour = alarmHour;
        this.alarmMinute = alarmMinute;
        this.alarmDayOfWeek = alarmDayOfWeek;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public int getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(int alarmState) {
        this.alarmState = alarmState;
    }

    public int getAlarmHour() {
        return alarmHour;
    }

    public void setAlarmHour(int alarmHour) {
        this.alarmHour = alarmHour;
    }

    public int getAlarmMinute() {
        return alarmMinute;
    }

    public void setAlarmMinute(int alarmMinute) {
        this.alarmMinute = alarmMinute;
    }

    public int getAlarmDayOfWeek() {
        return alarmDayOfWeek;
    }

    public void setAlarmDayOfWeek(int alarmDayOfWeek) {
        this.alarmDayOfWeek = alarmDayOfWeek;
    }
}
