/*
 * Read command plus a byte payload: the constructor hands the characteristic UUID to CommandRead
 * and keeps the given array as the data to write.
 */
package com.fenriro.b55.entities;

import java.util.UUID;

public class CommandWrite extends CommandRead {

    private byte[] dataToWrite;

    public CommandWrite(UUID uuidCharacteristic, byte[] dataToWrite) {
        super(uuidCharacteristic);
        this.dataToWrite = dataToWrite;
    }

    public byte[] getDataToWrite() {
        return dataToWrite;
    }
}
