/*
 * Checks that a launch with no saved watch opens the welcome screen with Connect and About
 * offered.
 */
package com.fenriro.b55.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void launcherWithoutSavedWatchShowsWelcome() {
        // No watch is put in range and nothing is saved, so the launch lands on the welcome
        // screen.
        host.launch();
        assertEquals(WelcomeActivity.class, host.top().getClass());
        String screen = host.texts();
        assertTrue(screen, screen.contains("Connect") && screen.contains("About"));
    }
}
