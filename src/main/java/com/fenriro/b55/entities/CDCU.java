/*
 * Carries the settings of a CDCU mode as plain mutable fields. It holds one day/hour/minute/second
 * value and a second day/hour/minute/second value for its alarm. It also has flags for up mode,
 * recurrence, alarm on/off and a V2 variant, plus an integer alarm type. There is no constructor
 * of its own, so a new instance holds zeros and false until the setters fill it. Being
 * Serializable, it can be passed or stored as one object.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

public class CDCU implements Serializable {
    /**
     * None of the time fields is range-checked or normalised. A setter stores whatever int it
     * gets, so an hour of 25 or a negative second is kept as is, and any limits must be enforced
     * by callers.
     */
    private int cdcuDay;
    private int cdcuHour;
    private int cdcuMinute;
    private int cdcuSecond;

    private int alarmDay;
    private int alarmHour;
    private int alarmMinute;
    private int alarmSecond;

    private boolean isCdcuModeUp;
    /**
     * alarmType is a bare int with no enumeration here, so its allowed values are set by the code
     * that reads and writes it.
     */
    private int alarmType;
    private boolean isRecurring;
    private boolean isAlarmEnabled;

    private boolean isCDCUV2;

    public int getCdcuDay() {
        return cdcuDay;
    }

    public void setCdcuDay(int cdcuDay) {
        this.cdcuDay = cdcuDay;
    }

    public int getCdcuHour() {
        return cdcuHour;
    }

    public void setCdcuHour(int cdcuHour) {
        this.cdcuHour = cdcuHour;
    }

    public int getCdcuMinute() {
        return cdcuMinute;
    }

    public void setCdcuMinute(int cdcuMinute) {
        this.cdcuMinute = cdcuMinute;
    }

    public int getCdcuSecond() {
        return cdcuSecond;
    }

    public void setCdcuSecond(int cdcuSecond) {
        this.cdcuSecond = cdcuSecond;
    }

    public int getAlarmDay() {
        return alarmDay;
    }

    public void setAlarmDay(int alarmDay) {
        this.alarmDay = alarmDay;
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

    public int getAlarmSecond() {
        return alarmSecond;
    }

    public void setAlarmSecond(int alarmSecond) {
        this.alarmSecond = alarmSecond;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public boolean isCdcuModeUp() {
        return isCdcuModeUp;
    }

    public void setIsCdcuModeUp(boolean cdcuModeUp) {
        isCdcuModeUp = cdcuModeUp;
    }

    public boolean isRecurring() {
        return isRecurring;
    }

    public void setIsRecurring(boolean recurring) {
        isRecurring = recurring;
    }

    public boolean isAlarmEnabled() {
        return isAlarmEnabled;
    }

    public void setIsAlarmEnabled(boolean alarmEnabled) {
        isAlarmEnabled = alarmEnabled;
    }

    public boolean isCDCUV2() {
        return isCDCUV2;
    }

    public void setIsCDCUV2(boolean CDCUV2) {
        isCDCUV2 = CDCUV2;
    }
}
