/*
 * Holds the characteristic UUIDs of the standard service and answers whether a UUID is one of
 * them. has compares its argument with each of the seven constants in turn using equals, so a null
 * argument or any other UUID returns false.
 */
package com.fenriro.b55.bluetooth;

import java.util.UUID;

public class CharFenriro {

  /**
   * All seven UUIDs share the 1400 group and the suffix of Service.FENRIRO_STANDARD. Each
   * differs only in its first block.
   */
  public static final UUID FENRIRO_TIME = UUID.fromString("00001411-1212-EFDE-1400-785FEABCD123");
  public static final UUID FENRIRO_ALARM_COMMAND = UUID.fromString("00001421-1212-EFDE-1400-785FEABCD123");
  public static final UUID FENRIRO_ALARM_NOTIF = UUID.fromString("00001422-1212-EFDE-1400-785FEABCD123");
  public static final UUID FENRIRO_GENERALSETTINGS = UUID.fromString("00001431-1212-EFDE-1400-785FEABCD123");
  public static final UUID FENRIRO_SYNCHRO = UUID.fromString("00001432-1212-EFDE-1400-785FEABCD123");
  public static final UUID FENRIRO_GSS_NOTIFY = UUID.fromString("00001433-1212-EFDE-1400-785FEABCD123");
  public static final UUID FENRIRO_ACTIVEMENU = UUID.fromString("00001434-1212-EFDE-1400-785FEABCD123");

  /**
   * A new constant needs its own check added here, otherwise has keeps returning false for it.
   */
  public static boolean has(UUID char_uuid) {
    if (FENRIRO_TIME.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_ALARM_COMMAND.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_ALARM_NOTIF.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_GENERALSETTINGS.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_SYNCHRO.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_GSS_NOTIFY.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_ACTIVEMENU.equals(char_uuid)) {
      return true;
    }
    // No we don't have it
    return false;
  }
}
