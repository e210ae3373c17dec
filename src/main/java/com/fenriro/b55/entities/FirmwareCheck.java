/*
 * Read-only holder of three int version fields; nothing in the class assigns them, so each reads 0
 * unless set from outside, for example by reflection.
 */
package com.fenriro.b55.entities;

public class FirmwareCheck {

    private int app_min_android_version;
    private int fw_version;
    private int fw_min_nordic;

    public int getFw_version() {
        return fw_version;
    }

    public int getFw_min_nordic() {
        return fw_min_nordic;
    }

    public int getApp_min_android_version() {
        return app_min_android_version;
    }
}
