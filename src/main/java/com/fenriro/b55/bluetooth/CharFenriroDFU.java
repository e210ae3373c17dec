/*
 * Lists the three DFU characteristic UUIDs. has tests its argument against each with equals and
 * returns false for null or any other UUID.
 */
package com.fenriro.b55.bluetooth;

import java.util.UUID;

/**
 * Service : FENRIRO_DFUOTA
 */

public class CharFenriroDFU {

  /**
   * These UUIDs carry the 1300 group of Service.FENRIRO_DFUOTA.
   */
  public static final UUID FENRIRO_DFUOTA_COMMAND = UUID.fromString("00001311-1212-EFDE-1300-785FEABCD123");
  public static final UUID FENRIRO_DFUOTA_RESULT = UUID.fromString("00001312-1212-EFDE-1300-785FEABCD123");
  public static final UUID FENRIRO_DFUOTA_TX = UUID.fromString("00001321-1212-EFDE-1300-785FEABCD123");

  /**
   * Each test returns on a match, so the order of the checks does not change the result.
   */
  public static boolean has(UUID char_uuid) {

    if (FENRIRO_DFUOTA_COMMAND.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_DFUOTA_RESULT.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_DFUOTA_TX.equals(char_uuid)) {
      return true;
    }
    // No we don't have it
    return false;
  }
}
