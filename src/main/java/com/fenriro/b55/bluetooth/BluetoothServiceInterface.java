package com.fenriro.b55.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import com.fenriro.b55.entities.CommandRead;

import java.util.ArrayList;

/**
 * Interface from the BluetoothService to manage the requested operation on a device
 */
public interface BluetoothServiceInterface {

  public void processFake(CommandRead commandRead);

  public void handleDataSent(BluetoothGattCharacteristic characteristic);

  /**
   * Returns a list, so one received characteristic can produce several commands.
   */
  public ArrayList<CommandRead> handleDataReceived(BluetoothGattCharacteristic characteristic);

}
