package com.fenriro.b55.entities;

import java.util.UUID;

/**
 * A read request for one characteristic. BluetoothService sets the service UUID from the
 * characteristic before queueing; the reference given is kept as is (compared with ==).
 */
public class CommandRead {

    private UUID characteristic;
    private UUID service;

    public CommandRead(UUID characteristic) {
        this.characteristic = characteristic;
    }

    public UUID getCharacteristic() {
        return characteristic;
    }

    public UUID getService() {
        return service;
    }

    public void setService(UUID service) {
        this.service = service;
    }
}
