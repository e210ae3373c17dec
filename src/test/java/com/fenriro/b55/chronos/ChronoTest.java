/*
 * Checks the chrono and lap-timer screens end to end: runs are put on a StandInWatch in
 * centiseconds, the app is opened paired to it, and the tests read the texts shown, the CSV files
 * written to the external cache directory and the hellocharts column data. A run saved to the
 * phone is then read back through the list, details, delete, chart and export paths. Phone counts
 * are always compared to a value read earlier in the same test, never to a fixed number.
 */
package com.fenriro.b55.chronos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.chronos.ChronoActivity;
import com.fenriro.b55.ui.chronos.ChronoDetailsActivity;
import com.shawnlin.numberpicker.NumberPicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Host;
import standin.StandInWatch;

/** Chrono and lap timer (jobs H1-H6). The phone store outlives a test: each test saves runs of its own day. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChronoTest {

    /**
     * Seconds in one day; adding 1 to 6 of them to T gives each test a start date of its own.
     */
    private static final long DAY = 86400;
    private static final long T = 1700000000L; // 14.11.2023 22:13:20

    @Rule
    public final Host host = new Host();
    private StandInWatch watch;

    @Before
    public void setUp() {
        watch = new StandInWatch("B55", "C0:FF:EE:00:00:07");
        // Each test gets a new watch, in range before any launch.
        watch.putInRange();
    }

    /** A chrono run of 3 splits (segments 45.10, 45.15, 47.65, last 44.60) and a lap-timer run of 4 laps. */
    private void runs(long start) {
        // Times are centiseconds: 18250 is the total, 3:02.50, and the rest are cumulative split
        // times of 45.10, 90.25 and 137.90 s; the last segment is 182.50 - 137.90 = 44.60.
        watch.records.setChronoRun(start, 18250, 4510, 9025, 13790);
        // One hour after start, so it shows 23:13:20; the laps are separate times summing to 24215
        // cs, 4:02.15, and 5870 is the smallest.
        watch.records.setLapTimerRun(start + 3600, 6120, 5985, 6240, 5870);
    }

    private void open(String tile) {
        host.launchPaired(watch.getAddress());
        host.tap(tile);
    }

    private int phoneCount() {
        // The count shown on the phone button, so saves and deletes are measured as differences
        // from it.
        return Integer.parseInt(((TextView) host.find("times_button_phone_textview_total")).getText().toString());
    }

    private ColumnChartData chart() {
        // The chart of the activity on top.
        return ((ColumnChartView) host.top().findViewById(R.id.chart)).getChartData();
    }

    /**
     * Each subcolumn value with two decimals, space separated; Locale.US keeps a dot as the
     * decimal mark.
     */
    private static String values(Column column) {
        StringBuilder out = new StringBuilder();
        for (SubcolumnValue value : column.getValues()) {
            out.append(String.format(Locale.US, "%.2f ", value.getValue()));
        }
        return out.toString().trim();
    }

    /**
     * The axis labels, space separated.
     */
    private static String labels(Axis axis) {
        StringBuilder out = new StringBuilder();
        for (AxisValue value : axis.getValues()) {
            out.append(value.getLabelAsChars()).append(' ');
        }
        return out.toString().trim();
    }

    private String csv(String prefix) throws Exception {
        // Returns the first file in the external cache directory whose name starts with the
        // prefix, read as UTF-8, and fails the test when none does.
        for (File file : host.app.getExternalCacheDir().listFiles()) {
            if (file.getName().startsWith(prefix)) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no " + prefix + " file");
    }

    @Test
    public void readShowsSplitsOrLapsWithBestLapTotalsAndStart() {
        runs(T);
        open("Chrono");
        String screen = host.texts();
        // Each split shows its cumulative time and then its segment; the time after the last split
        // is shown as Last segment.
        assertTrue(screen, screen.contains("Start\n22:13:20\n14.11.2023\nSplit 01\n00:00:45.10\n00:00:45.10\n"
                + "Split 02\n00:01:30.25\n00:00:45.15\nSplit 03\n00:02:17.90\n00:00:47.65\n"
                + "Last segment\n00:00:44.60\nTotal time\n00:03:02.50\nDelete\nSave"));

        host.back();
        host.tap("Lap timer");
        screen = host.texts();
        // Lap 04, 58.70 s, is the shortest and carries BEST.
        assertTrue(screen, screen.contains("Start\n23:13:20\n14.11.2023\nLap 01\n00:01:01.20\nLap 02\n00:00:59.85\n"
                + "Lap 03\n00:01:02.40\nLap 04\nBEST\n00:00:58.70\nTotal time\n00:04:02.15\nDelete\nSave"));
    }

    @Test
    public void runsWithoutTimesShowDistanceAndSpeedOrTheEmptyView() throws Exception {
        // 1000 m (the watch's chrono settings) in 350 s: 10285.71 m/h.
        watch.records.setChronoRun(T + 6 * DAY, 35000);
        // A lap-timer run with no laps at all.
        watch.records.setLapTimerRun(T + 6 * DAY);
        open("Chrono");
        String screen = host.texts();
        // With no split times the screen shows total, distance and speed instead; 35000 cs is
        // 00:05:50.00.
        assertTrue(screen, screen.contains("Total time\n00:05:50.00\nDistance\n1000 m\nSpeed\n10285.71 m/h"));
        host.tap("times_submenu_imageview_export");
        // The export has one row per shown item, each led by the run's date and time.
        assertEquals("Date,Split,Split time,Total time\n20.11.2023 22:13:20,Total time,00:05:50.00\n"
                + "20.11.2023 22:13:20,Distance,1000 m\n20.11.2023 22:13:20,Speed,10285.71 m/h\n", csv("chrono_"));

        host.back();
        host.tap("Lap timer");
        screen = host.texts();
        // A run without laps is shown as none: the empty view appears and there is nothing to
        // save.
        assertTrue(screen, screen.contains("No lap timer run on the watch") && !screen.contains("Save"));

        // The watch goes away and comes back holding a run: it takes the place of the empty view.
        watch.leaveRange();
        watch.records.setLapTimerRun(T + 6 * DAY, 6120, 5985);
        watch.putInRange();
        // Three seconds are left for the reconnection to load the run into the screen.
        host.idle(3000);
        screen = host.texts();
        assertTrue(screen, screen.contains("Start\n22:13:20\n20.11.2023\nLap 01\n") && !screen.contains("No lap timer run on the watch"));
    }

    @Test
    public void saveListsTheRunOnThePhoneAndOpensItsDetails() throws Exception {
        runs(T + DAY);
        open("Chrono");
        int before = phoneCount();
        host.tap("Save");
        // Saving adds one phone run and takes the Save button away.
        assertEquals(before + 1, phoneCount());
        assertFalse(host.texts().contains("Save"));
        // The phone turns: the screen made anew shows the run again.
        host.rotate();
        // T + DAY is 15.11.2023.
        assertTrue(host.texts(), host.texts().contains("Start\n22:13:20\n15.11.2023\nSplit 01\n00:00:45.10\n"));

        host.tap("times_button_phone");
        // Saved runs are listed by their date.
        host.tap("15.11.2023");
        assertEquals(ChronoDetailsActivity.class, host.top().getClass());
        String screen = host.texts();
        String details = "Start\n22:13:20\n15.11.2023\nSplit 01\n00:00:45.10\n00:00:45.10\n"
                + "Split 02\n00:01:30.25\n00:00:45.15\nSplit 03\n00:02:17.90\n00:00:47.65\n"
                + "Last segment\n00:00:44.60\nTotal time\n00:03:02.50\nDelete";
        assertTrue(screen, screen.contains(details));
        // Turned, the details keep their run: in the list and in the export.
        host.rotate();
        // After the turn both the list view and the export still hold the same run.
        host.tap("times_submenu_imageview_list");
        assertTrue(host.texts(), host.texts().contains(details));
        host.tap("times_submenu_imageview_export");
        assertTrue(csv("chrono_").contains("15.11.2023 22:13:20,Split 01,00:00:45.10,00:00:45.10\n"));
    }

    @Test
    public void deleteOnTheWatchAndOnThePhone() {
        // T + 2 DAY is 16.11.2023; that run is saved to the phone before the watch copy is
        // deleted.
        runs(T + 2 * DAY);
        open("Chrono");
        host.tap("Save");
        host.tap("Delete");
        host.tap("Yes");
        // The confirmed delete clears the watch run and leaves the empty view.
        assertFalse(watch.records.hasChronoRun());
        assertTrue(host.texts(), host.texts().contains("No chrono on the watch"));

        // A new run for 17.11.2023 goes on the watch; leaving and reopening the screen loads it.
        runs(T + 3 * DAY);
        host.back();
        host.tap("Chrono");
        host.tap("Save");
        host.tap("times_button_phone");
        int before = phoneCount();
        // A long tap asks to delete the listed run.
        host.longTap("16.11.2023");
        host.tap("Yes");
        assertEquals(before - 1, phoneCount());
        assertFalse(host.texts().contains("16.11.2023"));

        // Deleting from the details screen returns to ChronoActivity, now two runs fewer than
        // before.
        host.tap("17.11.2023");
        host.tap("Delete");
        host.tap("Yes");
        assertEquals(ChronoActivity.class, host.top().getClass());
        assertEquals(before - 2, phoneCount());
        assertFalse(host.texts().contains("17.11.2023"));

        host.back();
        host.tap("Lap timer");
        host.tap("Save");
        host.tap("times_button_phone");
        // Delete all empties the lap-timer phone list down to its empty text.
        host.tap("Delete all");
        host.tap("Yes");
        assertEquals(0, phoneCount());
        assertTrue(host.texts().contains("No lap timer run saved on the phone"));
    }

    @Test
    public void chartsShowTheWatchSegmentsAndThePhoneRunsStacked() {
        // The default zone is kept so that finally can restore it for the other tests.
        TimeZone zone = TimeZone.getDefault();
        // Axis labels are durations: a +5:30 phone zone must not shift them.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            runs(T + 4 * DAY);
            open("Chrono");
            host.tap("Save");
            host.tap("times_submenu_imageview_chart");
            ColumnChartData data = chart();
            // Four columns, one per segment.
            assertEquals(4, data.getColumns().size());
            assertEquals("45.10 45.15 47.65 44.60", values(data.getColumns().get(0)) + " " + values(data.getColumns().get(1))
                    + " " + values(data.getColumns().get(2)) + " " + values(data.getColumns().get(3)));
            // Y labels step by 8 s from 0 to 48, above the longest segment, 47.65.
            assertEquals("00:00:00 00:00:08 00:00:16 00:00:24 00:00:32 00:00:40 00:00:48", labels(data.getAxisYLeft()));
            // Back from the settings, the chart is built again: one label per column.
            host.tap("times_button_settings");
            host.back();
            // The X axis has one two-digit label per column.
            assertEquals("01 02 03 04", labels(chart().getAxisXBottom()));

            host.tap("times_button_phone");
            host.tap("times_submenu_imageview_chart");
            host.tap("times_button_settings");
            host.back();
            data = chart();
            // The phone chart has one X label per saved run, and one of its columns holds this
            // test's segments.
            assertEquals(phoneCount(), data.getAxisXBottom().getValues().size());
            boolean found = false;
            for (Column column : data.getColumns()) {
                found |= values(column).equals("45.10 45.15 47.65 44.60");
            }
            assertTrue(found);

            host.back();
            host.tap("Lap timer");
            host.tap("times_submenu_imageview_chart");
            data = chart();
            // Lap columns hold seconds: 6120 cs shows as 61.20.
            assertEquals("61.20 59.85 62.40 58.70", values(data.getColumns().get(0)) + " " + values(data.getColumns().get(1))
                    + " " + values(data.getColumns().get(2)) + " " + values(data.getColumns().get(3)));
            assertEquals("01 02 03 04", labels(data.getAxisXBottom()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void exportSharesTheRunsWithTheDrawersSeparator() throws Exception {
        runs(T + 5 * DAY);
        open("Lap timer");
        host.tap("times_submenu_imageview_export");
        // Lap-timer export with the default comma: one row per lap and then a Total time row.
        assertEquals("Date,Lap,Lap time\n19.11.2023 23:13:20,Lap 01,00:01:01.20\n19.11.2023 23:13:20,Lap 02,00:00:59.85\n"
                + "19.11.2023 23:13:20,Lap 03,00:01:02.40\n19.11.2023 23:13:20,Lap 04,00:00:58.70\n"
                + "19.11.2023 23:13:20,Total time,00:04:02.15\n", csv("laptimer_"));

        host.back();
        host.tap("Open settings");
        host.idle(1000);
        // Choosing the semicolon in the drawer's settings changes the separator of later exports.
        host.tap("Semicolon ( ; )");
        host.tapEdge();
        host.tap("Chrono");
        host.tap("times_submenu_imageview_export");
        // Here the last segment is exported as Split 04; each row gives the segment and then the
        // cumulative time, 44.60 and 3:02.50 for the last.
        String rows = "19.11.2023 22:13:20;Split 01;00:00:45.10;00:00:45.10\n"
                + "19.11.2023 22:13:20;Split 02;00:00:45.15;00:01:30.25\n"
                + "19.11.2023 22:13:20;Split 03;00:00:47.65;00:02:17.90\n"
                + "19.11.2023 22:13:20;Split 04;00:00:44.60;00:03:02.50\n";
        assertEquals("Date;Split;Split time;Total time\n" + rows, csv("chrono_"));

        // The saved run keeps its splits once the watch run is deleted.
        host.tap("Save");
        host.tap("Delete");
        host.tap("Yes");
        host.tap("times_button_phone");
        host.tap("times_submenu_imageview_export");
        String phone = csv("chrono_");
        // The phone export adds a leading Run column.
        assertTrue(phone, phone.startsWith("Run;Date;Split;Split time;Total time\n"));
        StringBuilder ours = new StringBuilder();
        for (String line : phone.split("\n")) {
            // This test's rows are found by the date after the first separator; with the Run
            // column dropped they must equal the watch export rows.
            if (line.contains(";19.11.2023 ")) {
                assertTrue(line, line.startsWith("Run "));
                ours.append(line.substring(line.indexOf(';') + 1)).append('\n');
            }
        }
        assertEquals(rows, ours.toString());
    }

    @Test
    public void settingsWriteTachymeterAndUnitToTheWatch() {
        runs(T);
        open("Chrono");
        host.tap("times_button_settings");
        // Opens the tachymeter picker with its three wheels.
        host.tap("chronoadd_textview_tachymeter");
        // The user turns the three wheels to 2, 5, 0.
        ((NumberPicker) host.find("numberpicker_value_0")).setValue(2);
        ((NumberPicker) host.find("numberpicker_value_1")).setValue(5);
        ((NumberPicker) host.find("numberpicker_value_2")).setValue(0);
        host.tap("OK");
        host.tap("Kilometer");
        host.tap("Synchronize");
        // The wheels 2, 5, 0 give 250 in the last byte, cast because 250 is above Byte.MAX_VALUE.
        assertArrayEquals(new byte[] {1, 0, (byte) 250}, watch.chronoAddBytes());
    }
}
