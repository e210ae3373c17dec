/*
 * Checks the notification settings screen reached from the dashboard: what Synchronize writes to
 * the watch and saves as the forwarding mask, and that the screen closes when the watch reports
 * that menu in use. Each test pairs its own StandInWatch.
 */
package com.fenriro.b55.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Host;
import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationSettingsTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void synchronizeWritesTheSettingsAndSavesTheForwardingMask() {
        StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:06:11");
        watch.putInRange();
        host.launchPaired("C0:FF:EE:00:06:11");
        host.scroll();
        host.tap("Notifications");
        host.allow(); // the call row's phone permissions
        host.tap("Settings"); // notification access
        host.tap("notification_switchcompat_enable");
        // Rows are tapped as mode@alert: Message gets Buzzer, while Email and Meeting get None.
        host.tap("Buzzer@Message");
        host.tap("None@Email");
        host.tap("None@Meeting");
        host.tap("Synchronize");

        // The first byte is the enable flag. The second packs four two-bit fields, 0 << 6 | 1 << 4
        // | 3 << 2 | 3 = 0 + 16 + 12 + 3 = 31. The saved mask 0b0011 is 3.
        assertArrayEquals(new byte[] {1, 0 << 6 | 1 << 4 | 3 << 2 | 3, 0, 0, 0, 0}, watch.notificationSettingsBytes());
        assertEquals(0b0011, host.app.getSharedPreferences("PREFS_FENRIRO", Context.MODE_PRIVATE)
                .getInt("PREFS_NOTIFICATIONS_SETTINGS", -1));

        // Switched off: nothing is forwarded, whatever each alert is set to.
        host.tap("notification_switchcompat_enable");
        host.tap("Synchronize");
        assertEquals(0, watch.notificationSettingsBytes()[0]);
        assertEquals(0, host.app.getSharedPreferences("PREFS_FENRIRO", Context.MODE_PRIVATE)
                .getInt("PREFS_NOTIFICATIONS_SETTINGS", -1));
    }

    @Test
    public void notificationMenuInUseOnTheWatchSendsTheUserBackToTheDashboard() {
        StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:06:12");
        watch.putInRange();
        host.launchPaired("C0:FF:EE:00:06:12");
        host.scroll();
        host.tap("Notifications");
        host.allow();
        // Not now is tapped in place of Settings, so the screen stays open without going to
        // notification access.
        host.tap("Not now");
        // The watch reporting this menu in use is expected to close the screen and land on a still
        // connected dashboard.
        watch.setActiveMenu(StandInWatch.MENU_NOTIFICATION_SETTINGS);
        host.idle(500);

        assertEquals(DashboardActivity.class, host.top().getClass());
        assertTrue(host.texts(), host.texts().contains("Connected"));
    }
}
