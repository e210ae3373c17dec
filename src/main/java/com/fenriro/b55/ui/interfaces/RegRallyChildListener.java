/*
 * Single callback receiving a RegRally after it has been updated.
 */
package com.fenriro.b55.ui.interfaces;

import com.fenriro.b55.entities.RegRally;

public interface RegRallyChildListener {
    void onRegRallyUpdated(RegRally regRally);
}
