package com.fenriro.b55.bluetooth;

import java.util.UUID;

/**
 * UUID of CHARACTERISTIC for the advertising Service Battery
 */

public class CharBattery {

  /**
   * Standard Bluetooth Battery Level characteristic, 0x2A19 on the SIG base UUID.
   */
  public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

  public static boolean has(UUID char_uuid) {

    if (BATTERY_LEVEL.equals(char_uuid)) {
      return true;
    }
    // No we don't have it
    return false;
  }
}
