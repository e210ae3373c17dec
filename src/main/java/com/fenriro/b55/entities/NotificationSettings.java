/*
 * Holds notification preferences: a master enabled flag plus one int alarm type each for calls,
 * messages, emails and calendar events. Values can be set all at once through the five-argument
 * constructor or one by one through the setters.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

/**
 * Serializable with only primitive fields; the no-argument constructor leaves isEnabled false and
 * every alarm type at 0.
 */
public class NotificationSettings implements Serializable {

    private boolean isEnabled;
    /**
     * Alarm types are plain ints; nothing in this class limits their range or names their values.
     */
    private int callAlarmType;
    private int messageAlarmType;
    private int emailAlarmType;
    private int calendarAlarmType;

    public NotificationSettings() {
    }

    public NotificationSettings(boolean isEnabled, int callAlarmType, int messageAlarmType, int emailAlarmType, int calendarAlarmType) {
        this.isEnabled = isEnabled;
        this.callAlarmType = callAlarmType;
        this.messageAlarmType = messageAlarmType;
        this.emailAlarmType = emailAlarmType;
        this.calendarAlarmType = calendarAlarmType;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public int getCallAlarmType() {
        return callAlarmType;
    }

    public void setCallAlarmType(int callAlarmType) {
        this.callAlarmType = callAlarmType;
    }

    public int getMessageAlarmType() {
        return messageAlarmType;
    }

    public void setMessageAlarmType(int messageAlarmType) {
        this.messageAlarmType = messageAlarmType;
    }

    public int getEmailAlarmType() {
        return emailAlarmType;
    }

    public void setEmailAlarmType(int emailAlarmType) {
        this.emailAlarmType = emailAlarmType;
    }

    public int getCalendarAlarmType() {
        return calendarAlarmType;
    }

    public void setCalendarAlarmType(int calendarAlarmType) {
        this.calendarAlarmType = calendarAlarmType;
    }
}
