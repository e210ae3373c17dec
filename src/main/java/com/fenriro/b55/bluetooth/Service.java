package com.fenriro.b55.bluetooth;

import java.util.UUID;

/**
 * UUID of the different BLE Services provided by the watch
 */

public class Service {

  /**
   * Standard Bluetooth Battery service, 0x180F on the SIG base UUID.
   */
  public static final UUID BATTERY = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");

  public static final UUID FENRIRO_DFUOTA = UUID.fromString("00001300-1212-EFDE-1300-785FEABCD123");
  public static final UUID FENRIRO_STANDARD = UUID.fromString("00001400-1212-EFDE-1400-785FEABCD123");
  public static final UUID FENRIRO_EXTENDED = UUID.fromString("00001200-1212-EFDE-1200-785FEABCD123");
  /**
   * Same UUID as FENRIRO_EXTENDED, so advertising and extended service lookups always match
   * together.
   */
  public static final UUID FENRIRO_ADVERTISING = FENRIRO_EXTENDED;

}
