/*
 * Plain mutable holder for a set of device settings: five on/off flags, a light setting, a tone,
 * two version pairs and a memory zone number. Each is read and written through its own getter and
 * setter with no validation or range check, so any int value or flag combination is kept exactly
 * as given.
 */
package com.fenriro.b55.entities;

import java.io.Serializable;

/**
 * Serializable with only primitive fields, so every setting is included when an instance is
 * written with Java serialization.
 */
public class GeneralSettings implements Serializable {

    private boolean isTiltOn;
    private boolean isDisplayOn;
    private boolean isNightModeOn;
    private boolean isHandPark5Min;
    private boolean isPilotMode;
    private int lightSetting;
    private int tone;
    /**
     * Each version is kept as two separate ints, tiVersionUnit with tiVersionDecimal and
     * nordicVersionUnit with nordicVersionDecimal; nothing here combines a pair into one number.
     */
    private int tiVersionUnit;
    private int tiVersionDecimal;
    private int nordicVersionUnit;
    private int nordicVersionDecimal;

    /**
     * Like every other int field here, nextFirmwareMemoryZone reads 0 until its setter is called.
     */
    private int nextFirmwareMemoryZone;

    /**
     * Boolean accessors in this class use the getIsX and setIsX naming, unlike the isX style of
     * NotificationSettings and RacingSettings.
     */
    public boolean getIsTiltOn() {
        return isTiltOn;
    }

    public void setIsTiltOn(boolean isTiltOn) {
        this.isTiltOn = isTiltOn;
    }

    public boolean getIsDisplayOn() {
        return isDisplayOn;
    }

    public void setIsDisplayOn(boolean isDisplayOn) {
        this.isDisplayOn = isDisplayOn;
    }

    public boolean getIsNightModeOn() {
        return isNightModeOn;
    }

    public void setIsNightModeOn(boolean isNightModeOn) {
        this.isNightModeOn = isNightModeOn;
    }

    public boolean getIsHandPark5Min() {
        return isHandPark5Min;
    }

    public void setIsHandPark5Min(boolean isHandPark5Min) {
        this.isHandPark5Min = isHandPark5Min;
    }

    public boolean getIsPilotMode() {
        return isPilotMode;
    }

    public void setIsPilotMode(boolean isPilotMode) {
        this.isPilotMode = isPilotMode;
    }

    public int getLightSetting() {
        return lightSetting;
    }

    public void setLightSetting(int lightSetting) {
        this.lightSetting = lightSetting;
    }

    public int getTone() {
        return tone;
    }

    public void setTone(int tone) {
        this.tone = tone;
    }

    public int getNextFirmwareMemoryZone() {
        return nextFirmwareMemoryZone;
    }

    public void setNextFirmwareMemoryZone(int nextFirmwareMemoryZone) {
        this.nextFirmwareMemoryZone = nextFirmwareMemoryZone;
    }

    public int getTiVersionUnit() {
        return tiVersionUnit;
    }

    public void setTiVersionUnit(int tiVersionUnit) {
        this.tiVersionUnit = tiVersionUnit;
    }

    public int getTiVersionDecimal() {
        return tiVersionDecimal;
    }

    public void setTiVersionDecimal(int tiVersionDecimal) {
        this.tiVersionDecimal = tiVersionDecimal;
    }

    public int getNordicVersionUnit() {
        return nordicVersionUnit;
    }

    public void setNordicVersionUnit(int nordicVersionUnit) {
        this.nordicVersionUnit = nordicVersionUnit;
    }

    public int getNordicVersionDecimal() {
        return nordicVersionDecimal;
    }

    public void setNordicVersionDecimal(int nordicVersionDecimal) {
        this.nordicVersionDecimal = nordicVersionDecimal;
    }
}
