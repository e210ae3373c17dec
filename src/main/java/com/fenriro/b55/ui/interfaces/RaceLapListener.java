/*
 * Single callback receiving a race after it has been updated.
 */
package com.fenriro.b55.ui.interfaces;

import com.fenriro.b55.entities.Race;

public interface RaceLapListener {
  void onRaceUpdated(Race race);
}
