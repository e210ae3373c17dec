/*
 * Checks the dashboard of a paired StandInWatch: live values, forgetting the watch, swapping the
 * two time zones, the prompt when the phone's zone differs from an automatic zone, and the menu
 * tiles online and offline. Each test primes the watch and the PREFS_FENRIRO preferences before
 * the paired launch, because the dashboard reads both when it starts. Several tests change the JVM
 * default time zone to act as a moved phone, and the After method restores the original so later
 * tests are unaffected.
 */
package com.fenriro.b55.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import standin.Host;
import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Captured when the test instance is built, before any test changes the default zone.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();
    @Rule
    public final Host host = new Host();
    private final StandInWatch watch = new StandInWatch("B55", ADDRESS);
    /**
     * Reads host.app during field setup, which works because Java runs field initializers in order
     * and host is declared above.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences("PREFS_FENRIRO", Context.MODE_PRIVATE);

    @After
    public void restorePhoneZone() {
        TimeZone.setDefault(phoneZone);
    }

    private int menuTiles() {
        return ((ListView) host.find("dashboard_listview_menu")).getAdapter().getCount();
    }

    @Test
    public void dashboardShowsTheWatchLive() {
        watch.putInRange();
        // Time 1 is set to +1:00 and time 2 to -3:30, each given as an hour and minute pair.
        watch.setTimeZones(1, 0, -3, 30);
        watch.setBatteryLevel(60);
        watch.setAlarm(2, 1, true, 6, 45, 31);
        host.launchPaired(ADDRESS);

        String screen = host.texts();
        assertTrue(screen, screen.contains("Connected") && screen.contains("60%") && screen.contains("UTC "));
        assertTrue(screen, screen.contains("MANUAL"));
        assertTrue(screen, host.service().isStatusConnected());
        // Seven tiles are listed in this mode, while the Sport mode in SettingsTest leaves four.
        assertEquals(7, menuTiles());
        host.tap("dashboard_alarm_layout_alarm1");
        assertEquals(AlarmActivity.class, host.top().getClass());
    }

    @Test
    public void forgettingTheWatchGoesBackToWelcome() {
        watch.putInRange();
        host.launchPaired(ADDRESS);
        // Tapping the connection status offers to forget the watch. OK confirms it, and the saved
        // address is then removed.
        host.tap("Connected");
        host.tap("OK");
        assertEquals(WelcomeActivity.class, host.top().getClass());
        assertNull(prefs.getString("PREFS_LAST_CONNECTED_DEVICE", null));
    }

    @Test
    public void swapExchangesTheZonesOnTheWatchAndInMemory() {
        watch.putInRange();
        watch.setTimeZones(1, 0, -3, 30);
        // The prefs are set to mirror the watch before launch, so the swap starts from matching
        // state.
        prefs.edit().putInt("PREFS_SAVED_TIME_1_HOUR_OFFSET", 1).putInt("PREFS_SAVED_TIME_2_HOUR_OFFSET", -3)
                .putInt("PREFS_SAVED_TIME_2_MINUTE_OFFSET", 30).commit();
        host.launchPaired(ADDRESS);
        host.tap("dashboard_layout_swap");
        host.idle(1000);
        host.tap("dashboard_layout_time1");
        // After the swap, time 1 holds the former time 2, shown as MANUAL -03:30.
        assertEquals("MANUAL -03:30", ((TextView) host.find("time_textview_time1_timezone")).getText().toString());
        host.tap("AM / PM");
        host.tap("Synchronize");
        host.back();

        byte[] time = watch.heldTime();
        assertEquals(0, time[8] & 0x20);
        // Time 1 at -3:30 gives (-4 + 12) << 2 | 2 = 34, and time 2 at +1 gives (1 + 12) << 2 =
        // 52.
        assertEquals((-4 + 12) << 2 | 2, time[3]);
        assertEquals((1 + 12) << 2, time[4]);
        assertEquals(-3, prefs.getInt("PREFS_SAVED_TIME_1_HOUR_OFFSET", 0));
        assertEquals(30, prefs.getInt("PREFS_SAVED_TIME_1_MINUTE_OFFSET", 0));
        assertEquals(1, prefs.getInt("PREFS_SAVED_TIME_2_HOUR_OFFSET", 0));
    }

    @Test
    public void aMovedPhoneAsksBeforeChangingAnAutomaticZone() {
        watch.putInRange();
        watch.setTimeZones(1, 0, 0, 0);
        prefs.edit().putString("PREFS_SAVED_TIMEZONE_1", "AUTOMATIC").putInt("PREFS_SAVED_TIME_1_HOUR_OFFSET", 1).commit();
        // The phone moves to +2 while the watch and the saved automatic zone stay at +1, and this
        // mismatch is expected to raise the Update prompt.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        host.launchPaired(ADDRESS);

        host.tap("Update");
        host.idle(1000);
        // Accepting writes +2 to time 1, giving (2 + 12) << 2 = 56, and the zone stays AUTOMATIC.
        assertEquals((2 + 12) << 2, watch.heldTime()[3]);
        assertEquals(2, prefs.getInt("PREFS_SAVED_TIME_1_HOUR_OFFSET", 0));
        assertEquals("AUTOMATIC", prefs.getString("PREFS_SAVED_TIMEZONE_1", null));

        // Later the zone is set by hand on the watch: that change is seen too.
        watch.setTimeZones(-3, 30, 0, 0);
        // The idle lets the dashboard pick up the change reported by the watch.
        host.idle(500);
        assertEquals("MANUAL", prefs.getString("PREFS_SAVED_TIMEZONE_1", null));
        assertEquals(-3, prefs.getInt("PREFS_SAVED_TIME_1_HOUR_OFFSET", 0));
    }

    @Test
    public void decliningTheZoneChangeKeepsTheWatchAndGoesManual() {
        watch.putInRange();
        watch.setTimeZones(1, 0, 0, 0);
        prefs.edit().putString("PREFS_SAVED_TIMEZONE_1", "AUTOMATIC").putInt("PREFS_SAVED_TIME_1_HOUR_OFFSET", 1).commit();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        host.launchPaired(ADDRESS);

        // Declining leaves the watch at +1, so the byte stays (1 + 12) << 2 = 52, while the saved
        // zone turns MANUAL.
        host.tap("Keep manual");
        assertEquals((1 + 12) << 2, watch.heldTime()[3]);
        assertEquals("MANUAL", prefs.getString("PREFS_SAVED_TIMEZONE_1", null));
    }

    @Test
    public void aWatchZoneSetByHandIsSavedAsManualWithoutAsking() {
        watch.putInRange();
        // The watch's -3:30 differs from the saved automatic +1, yet no prompt is expected, and
        // the watch value is saved as manual straight away.
        watch.setTimeZones(-3, 30, 0, 0);
        prefs.edit().putString("PREFS_SAVED_TIMEZONE_1", "AUTOMATIC").putInt("PREFS_SAVED_TIME_1_HOUR_OFFSET", 1).commit();
        host.launchPaired(ADDRESS);

        assertFalse(host.texts(), host.texts().contains("Update"));
        assertEquals("MANUAL", prefs.getString("PREFS_SAVED_TIMEZONE_1", null));
        assertEquals(-3, prefs.getInt("PREFS_SAVED_TIME_1_HOUR_OFFSET", 0));
        assertEquals(30, prefs.getInt("PREFS_SAVED_TIME_1_MINUTE_OFFSET", 0));
    }

    @Test
    public void menuTilesOpenOrRefuseTheirScreens() {
        watch.putInRange();
        host.launchPaired(ADDRESS);
        // The watch reports its timer menu in use, so opening the timer screen is refused. The
        // scroll brings the tile into view.
        watch.setActiveMenu(StandInWatch.MENU_TIMER);
        host.idle(500);
        host.scroll();
        host.tap("Timer");
        assertTrue(host.texts(), host.texts().contains("Not authorized"));
        host.tap("button_close");

        // Menu 0 clears the active menu, and after that the same tile opens TimerActivity.
        watch.setActiveMenu(0);
        host.idle(500);
        host.tap("Timer");
        assertEquals(TimerActivity.class, host.top().getClass());
    }

    @Test
    public void offlineTilesOpenOnlyWithSavedRecords() {
        // No putInRange is called, so the dashboard shows Disconnected. With no saved records, the
        // Timer tile stays on the dashboard and shows a message.
        host.launchPaired(ADDRESS);
        assertTrue(host.texts(), host.texts().contains("Disconnected"));
        host.scroll();
        host.tap("Timer");
        assertEquals(DashboardActivity.class, host.top().getClass());
        assertTrue(host.texts(), host.texts().contains("Watch not connected"));
    }
}
