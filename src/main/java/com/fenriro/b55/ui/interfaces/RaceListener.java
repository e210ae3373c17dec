/*
 * Callbacks for race changes: saved, updated, added at a position, deleted, all deleted, all
 * received.
 */
package com.fenriro.b55.ui.interfaces;

import com.fenriro.b55.entities.Race;

public interface RaceListener {
  void onRaceSaved(Race race);
  void onRaceUpdated(Race race);
  void onRaceAdded(Race race, int position);
  void onRaceDeleted(Race race);
  void onAllDeleted();
  void onAllRaceReceived();
}
