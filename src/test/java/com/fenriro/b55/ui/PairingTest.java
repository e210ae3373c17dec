/*
 * Checks first pairing from the welcome screen. After Connect and allowed permissions, a watch in
 * range is listed and picking it saves it and opens the dashboard. With nothing in range, a
 * message shows once the scan is over.
 */
package com.fenriro.b55.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void connectFindsTheWatchAndThePickOpensTheDashboard() {
        new StandInWatch("B55", "C0:FF:EE:00:00:01").putInRange();
        host.launch();
        host.tap("Connect");
        // host.allow grants the permission prompt that Connect raises before any watch is listed.
        host.allow();
        host.tap("C0:FF:EE:00:00:01");

        assertEquals(DashboardActivity.class, host.top().getClass());
        assertEquals("C0:FF:EE:00:00:01", host.app.getSharedPreferences("PREFS_FENRIRO", Context.MODE_PRIVATE)
                .getString("PREFS_LAST_CONNECTED_DEVICE", null));
        String screen = host.texts();
        // No battery level is set on this watch, so 80% is what it reports without one.
        assertTrue(screen, screen.contains("Connected") && screen.contains("80%"));
    }

    @Test
    public void scanShowsWhenNothingIsFound() {
        host.launch();
        host.tap("Connect");
        host.allow();
        // An idle of 11 s lets the scan run out before the message is checked.
        host.idle(11000);
        assertTrue(host.texts(), host.texts().contains("No watch found"));
    }
}
