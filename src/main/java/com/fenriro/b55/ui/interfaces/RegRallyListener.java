/*
 * Callbacks for RegRally changes; an addition carries a request code rather than a position, and
 * deleting those without configuration passes a list of RegRally.
 */
package com.fenriro.b55.ui.interfaces;

import com.fenriro.b55.entities.RegRally;

import java.util.List;

public interface RegRallyListener {
    void onAllDeleted();
    void onRegRallyAdded(RegRally regRally, int requestCode);
    void onRegRallySaved(RegRally regRally);
    void onRegRallyUpdated(RegRally regRally);
    void onRegRallyDeleted(RegRally regRally);
    void onAllWithoutConfigurationDeleted(List<RegRally> regRallyList);
    void onAllRegRallyReceived();
}
