/*
 * Single callback receiving a rally after it has been updated.
 */
package com.fenriro.b55.ui.interfaces;

import com.fenriro.b55.entities.Rally;

public interface RallyStageListener {
    void onRallyUpdated(Rally rally);
}
