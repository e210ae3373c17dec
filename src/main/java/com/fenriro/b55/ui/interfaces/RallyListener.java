/*
 * Rally counterpart of the race callbacks: saved, updated, added at a position, deleted, all
 * deleted, all received.
 */
package com.fenriro.b55.ui.interfaces;

import com.fenriro.b55.entities.Rally;

public interface RallyListener {
    void onRallySaved(Rally rally);
    void onRallyUpdated(Rally rally);
    void onRallyAdded(Rally rally, int position);
    void onRallyDeleted(Rally rally);
    void onAllDeleted();
    void onAllRallyReceived();
}
