/*
 * Lists characteristic UUIDs for the extended service and answers, through has, whether a UUID
 * belongs to the 1200 group. has compares its argument with equals against each of the twelve
 * 1200-group constants and returns false for null or anything else.
 */
package com.fenriro.b55.bluetooth;

import java.util.UUID;

public class CharFenriroExtended {

  /**
   * UUIDs in the 1200 group share their suffix with Service.FENRIRO_EXTENDED.
   */
  public static final UUID FENRIRO_CHRONOADD = UUID.fromString("00001211-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_CHRONO_COMMAND = UUID.fromString("00001221-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_CHRONO_NOTIF = UUID.fromString("00001222-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_RACING_COMMAND = UUID.fromString("00001231-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_RACE_NOTIF = UUID.fromString("00001232-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_RALLY_NOTIF = UUID.fromString("00001233-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_REGRALLY_CONFIG = UUID.fromString("00001236-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_REGRALLY_NOTIF = UUID.fromString("00001237-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_RACING_SETTINGS = UUID.fromString("00001241-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_TIMER = UUID.fromString("00001251-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_NOTIFICATION_SETTINGS = UUID.fromString("00001261-1212-EFDE-1200-785FEABCD123");
  public static final UUID FENRIRO_NOTIFICATION = UUID.fromString("00001271-1212-EFDE-1200-785FEABCD123");
  /**
   * These four use the 1500 group rather than the 1200 group named above, and has does not check
   * them, so has(FENRIRO_CDCU) or has(FENRIRO_CHRONOFLIGHT_NOTIF) returns false.
   */
  public static final UUID FENRIRO_CHRONOFLIGHT_COMMAND = UUID.fromString("00001531-1212-EFDE-1500-785FEABCD123");
  public static final UUID FENRIRO_CHRONOFLIGHT_NOTIF = UUID.fromString("00001532-1212-EFDE-1500-785FEABCD123");
  public static final UUID FENRIRO_CHRONOFLIGHT_AIRPORT_NOTIF = UUID.fromString("00001533-1212-EFDE-1500-785FEABCD123");
  public static final UUID FENRIRO_CDCU = UUID.fromString("00001541-1212-EFDE-1500-785FEABCD123");

  /**
   * Checks the constants in declaration order, stopping at the first match. A new 1200-group
   * constant also needs a check added here to be recognised.
   */
  public static boolean has(UUID char_uuid) {

    if (FENRIRO_CHRONOADD.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_CHRONO_COMMAND.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_CHRONO_NOTIF.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_RACING_COMMAND.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_RACE_NOTIF.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_RALLY_NOTIF.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_REGRALLY_CONFIG.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_REGRALLY_NOTIF.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_RACING_SETTINGS.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_TIMER.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_NOTIFICATION_SETTINGS.equals(char_uuid)) {
      return true;
    }
    if (FENRIRO_NOTIFICATION.equals(char_uuid)) {
      return true;
    }

    // No we don't have it
    return false;
  }
}
