package com.fenriro.b55.entities;

import java.util.UUID;

/**
 * Switches the notifications of a characteristic on or off.
 */
public class CommandNotification extends CommandRead {

    private boolean notificationEnabled;

    public CommandNotification(UUID characteristic, boolean enable) {
        super(characteristic);
        this.notificationEnabled = enable;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }
}
