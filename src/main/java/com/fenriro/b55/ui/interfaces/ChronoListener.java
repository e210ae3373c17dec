/*
 * Callbacks for a chrono being added and for a run being deleted.
 */
package com.fenriro.b55.ui.interfaces;

import com.fenriro.b55.entities.Chrono;

public interface ChronoListener {
    void onChronoAdded(Chrono chrono);
    void onRunDelete();
}
