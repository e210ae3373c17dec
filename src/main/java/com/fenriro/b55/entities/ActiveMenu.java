/*
 * Holds one on/off flag per watch menu or settings screen, fourteen in all, so callers can record
 * which of them are in use, and being Serializable the whole set can travel as one object. Each
 * flag starts false and is read or written on its own through its getter and setter.
 * disableAllActiveMenu clears every flag in a single call. Nothing here keeps the flags exclusive,
 * so a caller that wants only one menu active must clear the rest first, for example by calling
 * disableAllActiveMenu before the one setter.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

public class ActiveMenu implements Serializable {
    /**
     * Every flag is set to false explicitly, which matches the Java default, so a fresh instance
     * reports no active menu at all.
     */
    private boolean isTimeActive = false;
    private boolean isAlarmActive = false;
    private boolean isChronoAddActive = false;
    private boolean isLapTimerActive = false;
    private boolean isChronoFlightActive = false;
    private boolean isCDCUActive = false;
    private boolean isTimerActive = false;
    private boolean isGeneralSettingsActive = false;
    private boolean isHandPositionActive = false;
    private boolean isNotificationSettingsActive = false;
    private boolean isRallyActive = false;
    private boolean isRaceActive = false;
    private boolean isRegRallyActive = false;
    private boolean isRegattaActive = false;

    public ActiveMenu() {
    }

    public boolean isTimeActive() {
        return isTimeActive;
    }

    /**
     * Each setter writes only its own flag. Setting one to true leaves the other thirteen
     * untouched, so two or more menus can be marked active at the same time.
     */
    public void setTimeActive(boolean timeActive) {
        isTimeActive = timeActive;
    }

    public boolean isAlarmActive() {
        return isAlarmActive;
    }

    public void setAlarmActive(boolean alarmActive) {
        isAlarmActive = alarmActive;
    }

    public boolean isChronoAddActive() {
        return isChronoAddActive;
    }

    public void setChronoAddActive(boolean chronoAddActive) {
        isChronoAddActive = chronoAddActive;
    }

    public boolean isLapTimerActive() {
        return isLapTimerActive;
    }

    public void setLapTimerActive(boolean lapTimerActive) {
        isLapTimerActive = lapTimerActive;
    }

    public boolean isChronoFlightActive() {
        return isChronoFlightActive;
    }

    public void setChronoFlightActive(boolean chronoFlightActive) {
        isChronoFlightActive = chronoFlightActive;
    }

    public boolean isCDCUActive() {
        return isCDCUActive;
    }

    public void setCDCUActive(boolean CDCUActive) {
        isCDCUActive = CDCUActive;
    }

    public boolean isTimerActive() {
        return isTimerActive;
    }

    public void setTimerActive(boolean timerActive) {
        isTimerActive = timerActive;
    }

    public boolean isGeneralSettingsActive() {
        return isGeneralSettingsActive;
    }

    public void setGeneralSettingsActive(boolean generalSettingsActive) {
        isGeneralSettingsActive = generalSettingsActive;
    }

    public boolean isHandPositionActive() {
        return isHandPositionActive;
    }

    public void setHandPositionActive(boolean handPositionActive) {
        isHandPositionActive = handPositionActive;
    }

    public boolean isNotificationSettingsActive() {
        return isNotificationSettingsActive;
    }

    public void setNotificationSettingsActive(boolean notificationSettingsActive) {
        isNotificationSettingsActive = notificationSettingsActive;
    }

    public boolean isRallyActive() {
        return isRallyActive;
    }

    public void setRallyActive(boolean rallyActive) {
        isRallyActive = rallyActive;
    }

    public boolean isRaceActive() {
        return isRaceActive;
    }

    public void setRaceActive(boolean raceActive) {
        isRaceActive = raceActive;
    }

    public boolean isRegRallyActive() {
        return isRegRallyActive;
    }

    public void setRegRallyActive(boolean regRallyActive) {
        isRegRallyActive = regRallyActive;
    }

    public boolean isRegattaActive() {
        return isRegattaActive;
    }

    public void setRegattaActive(boolean regattaActive) {
        isRegattaActive = regattaActive;
    }

    /**
     * Resets all fourteen flags to false in one step. A new flag field must also be cleared here,
     * or it would survive a reset while every other flag is cleared.
     */
    public void disableAllActiveMenu() {
        isTimeActive = false;
        isAlarmActive = false;
        isChronoAddActive = false;
        isLapTimerActive = false;
        isChronoFlightActive = false;
        isCDCUActive = false;
        isTimerActive = false;
        isGeneralSettingsActive = false;
        isHandPositionActive = false;
        isNotificationSettingsActive = false;
        isRallyActive = false;
        isRaceActive = false;
        isRegRallyActive = false;
        isRegattaActive = false;
    }
}
