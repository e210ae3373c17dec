/*
 * Drives the time screens from the dashboard of a paired StandInWatch under Robolectric, setting
 * values with taps, pickers and typing. Each test then checks three places: the bytes the watch
 * holds after Synchronize, the values saved in the PREFS_FENRIRO preferences, and the text shown
 * afterwards. Every test calls start first, so the watch is in range before the paired launch and
 * before any tap. Expected clock texts are built from the current time, and the previous minute is
 * accepted too, because the minute can roll over between the screen update and the assert.
 */
package com.fenriro.b55.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.SynchronizationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.Host;
import standin.StandInWatch;

/** Jobs D1-D4: the time screens, from the dashboard, against the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimeScreensTest {

    /**
     * Host is a JUnit rule, so it wraps each test, and the app and its screens are reached through
     * it.
     */
    @Rule
    public final Host host = new Host();
    private final StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:00:01");

    /**
     * The watch is put in range before the paired launch, which is the order each test here relies
     * on.
     */
    private void start() {
        watch.putInRange();
        host.launchPaired(watch.getAddress());
    }

    /**
     * Reads the text of the view found by id. A view that is not a TextView throws
     * ClassCastException.
     */
    private String shown(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * A US locale keeps digits and AM/PM markers independent of the machine's locale. For example,
     * hh:mm in GMT-03:30 gives the 12-hour clock three and a half hours behind UTC.
     */
    private static String clock(String zone, String pattern, long at) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(at);
    }

    @Test
    public void twoZonesAndHourFormatAreWrittenSavedAndShown() {
        start();
        host.tap("dashboard_layout_time2");
        host.rotate();
        host.tap("time_textview_time2_title");
        host.type("Search a city", "pari");
        host.tap("PARIS");
        // The pickers give time 1 a manual -3 h and 30 min, which are saved as two separate prefs,
        // hour -3 and minute 30.
        host.tap("time_textview_time1_time");
        host.pick("timezone_picker_hour", "-3");
        host.pick("timezone_picker_minute", "30");
        host.tap("Set time zone");
        host.tap("AM / PM");
        host.tap("Synchronize");
        host.back();

        long now = System.currentTimeMillis();
        // The Paris offset is taken at the current instant in whole hours, so daylight saving is
        // followed: +1 in winter and +2 in summer.
        int paris = TimeZone.getTimeZone("Europe/Paris").getOffset(now) / 3600000;
        byte[] held = watch.heldTime();
        // -3:30 is sent as -4 h + 2 quarters; the hour format bit is 0 for AM/PM.
        assertEquals((-4 + 12) << 2 | 2, held[3] & 0xFF);
        // Time 2 gets the whole-hour Paris offset with no quarters. At +1 this gives (1 + 12) << 2
        // = 52.
        assertEquals((paris + 12) << 2, held[4] & 0xFF);
        assertEquals(0, held[8] & 0x20);

        // The first zone is saved as MANUAL with its offsets and the second under its zone id.
        // Only the hour is checked for time 2.
        SharedPreferences prefs = host.app.getSharedPreferences("PREFS_FENRIRO", Context.MODE_PRIVATE);
        assertEquals("MANUAL", prefs.getString("PREFS_SAVED_TIMEZONE_1", null));
        assertEquals("Europe/Paris", prefs.getString("PREFS_SAVED_TIMEZONE_2", null));
        assertEquals(-3, prefs.getInt("PREFS_SAVED_TIME_1_HOUR_OFFSET", 0));
        assertEquals(30, prefs.getInt("PREFS_SAVED_TIME_1_MINUTE_OFFSET", 0));
        assertEquals(paris, prefs.getInt("PREFS_SAVED_TIME_2_HOUR_OFFSET", 0));

        assertEquals(DashboardActivity.class, host.top().getClass());
        assertEquals("PARIS", shown("dashboard_textview_timezone2"));
        String time1 = shown("dashboard_textview_time1");
        assertTrue(time1, time1.endsWith(clock("GMT-03:30", "hh:mm", now))
                || time1.endsWith(clock("GMT-03:30", "hh:mm", now - 60000)));
    }

    @Test
    public void zoneSearchListsAllWhenEmptyAndNoneWithoutMatch() {
        start();
        host.tap("dashboard_layout_time1");
        host.tap("time_textview_time1_title");
        ListView zones = (ListView) host.find("timezone_listview");
        // This unfiltered count is read before any search text is typed, and it must come back
        // once the search is cleared.
        int all = zones.getAdapter().getCount();
        host.type("Search a city", "zzz");
        // The idle gives the filter time to run before the adapter count is read.
        host.idle(300);
        assertEquals(1, zones.getAdapter().getCount()); // the "automatic" row only
        host.type("timezone_edittext_search", "");
        host.idle(300);
        assertEquals(all, zones.getAdapter().getCount());
        assertTrue(all > 300);
    }

    @Test
    public void utcFromThePickerOrThePhoneIsWritten() {
        start();
        host.tap("dashboard_layout_utc");
        host.tap("utc_textview_time");
        // The picked 09:15:30 lands in bytes 0 and 1 of the held time as hour 9 and minute 15. The
        // seconds are not checked.
        host.pick("hour", "09");
        host.pick("minute", "15");
        host.pick("seconds", "30");
        host.tap("Set time");
        host.tap("Synchronize");
        byte[] held = watch.heldTime();
        assertEquals(9, held[0]);
        assertEquals(15, held[1]);

        host.tap("Auto (phone time)");
        host.tap("Synchronize");
        host.back();
        long now = System.currentTimeMillis();
        held = watch.heldTime();
        // With Auto chosen, byte 0 holds the phone's current UTC hour on the 24-hour clock.
        assertEquals(Integer.parseInt(clock("UTC", "HH", now)), held[0]);
        String utc = shown("dashboard_textview_utc");
        assertTrue(utc, utc.equals("UTC " + clock("UTC", "HH:mm", now)) || utc.equals("UTC " + clock("UTC", "HH:mm", now - 60000)));
    }

    @Test
    public void dateAndWeekFormatAreWrittenAndShown() {
        start();
        host.tap("dashboard_layout_date");
        // The week numbering help is opened and closed by back before the date is set.
        host.tap("weekformat_imageview_help");
        assertTrue(host.texts(), host.texts().contains("Week 1 is the week that holds the first Thursday"));
        host.back();
        host.tap("date_textview_date");
        host.pick("datePicker", "2027-03-05");
        host.tap("OK");
        // Choosing a format reformats the shown date at once, before anything is sent.
        host.tap("YYYY.MM.DD");
        host.tap("US");
        assertEquals("2027.03.05", shown("date_textview_date"));
        host.tap("Synchronize");
        host.back();

        byte[] held = watch.heldTime();
        // Bytes 5 to 7 hold day, month and two-digit year.
        assertArrayEquals(new byte[] {5, 3, 27}, new byte[] {held[5], held[6], held[7]});
        // The top two bits of byte 8 read 2 for the YYYY.MM.DD choice here, and bit 0x10 is set
        // for the US week choice.
        assertEquals(2, (held[8] & 0xC0) >> 6);
        assertEquals(0x10, held[8] & 0x10);
        assertEquals("2027.03.05", shown("dashboard_textview_date"));
    }

    @Test
    public void handsAreMovedFromTheScreenUntilConfirmOrBack() {
        start();
        host.tap("Open settings");
        host.idle(500);
        host.tap("settings_textview_synchronisation");
        assertTrue(watch.isInSynchroMode());
        // The expected target is the current UTC hour on the 12-hour clock. Calendar.HOUR gives 0
        // to 11, so 0 is shown as 12.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR) == 0 ? 12
                : Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR);
        assertEquals(String.format("%02d:00:00", hour), shown("synchronization_textview_targethour"));

        // One tap right on the hour is followed by a 2500 ms hold left on the minute. Three steps
        // are expected, the first unlike the last two, which match each other.
        host.tap("synchronization_button_hour_right");
        host.hold("synchronization_button_minute_left", 2500);
        host.tap("Confirm");
        assertFalse(watch.isInSynchroMode());
        List<int[]> steps = watch.synchroSteps();
        assertEquals(3, steps.size());
        assertArrayEquals(new int[] {2, 1}, steps.get(0));
        assertArrayEquals(new int[] {1, 4}, steps.get(1));
        assertArrayEquals(new int[] {1, 4}, steps.get(2));
        assertEquals(DashboardActivity.class, host.top().getClass());

        // Reopening the screen and leaving by back, without Confirm, is expected to take the watch
        // out of synchro mode as well.
        host.tap("settings_textview_synchronisation");
        assertEquals(SynchronizationActivity.class, host.top().getClass());
        host.back();
        assertFalse(watch.isInSynchroMode());
        assertEquals(DashboardActivity.class, host.top().getClass());
    }
}
