/*
 * Drives the race screens from the dashboard's race tile against a StandInWatch holding two races:
 * listing, saving to Realm, charting, CSV export, deleting on phone and watch, editing lap length,
 * unit and name, opening splits, and writing race settings. The @Before step first deletes every
 * stored race so stored() finds only what the test saves, then loads both races onto the watch,
 * pairs it and opens the tile. Assertions check the phone's Realm copy through stored and the
 * watch's records through watch.records, and several tests rotate partway through to show that
 * state survives the rebuilt screen.
 */
package com.fenriro.b55.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.db.RaceDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.race.splits.RaceSplitActivity;
import com.fenriro.b55.utils.RacingUtils;

import io.realm.Realm;

import lecho.lib.hellocharts.view.ColumnChartView;

import java.text.DecimalFormatSymbols;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Host;
import standin.StandInWatch;

/** Jobs I1-I4 from the dashboard's race tile, on a watch holding two races. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RaceTest {

    private static final long DEPARTURE_1 = 1780300800L; // 01.06.2026 08:00 UTC
    private static final long DEPARTURE_2 = 1780387200L; // 02.06.2026 08:00 UTC

    @Rule
    public final Host host = new Host();
    /**
     * JUnit builds a new test instance for each test, so each test starts with a fresh watch and
     * its own records.
     */
    private final StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:00:01");

    @Before
    public void racesOnTheWatchOnly() {
        Realm realm = DB.getInstance();
        realm.beginTransaction();
        // Each deleteRace call inside one transaction removes a race with its laps and splits,
        // leaving no race for stored() to find.
        for (RaceDB race : realm.where(RaceDB.class).findAll()) {
            RacingUtils.deleteRace(race);
        }
        realm.commitTransaction();
        realm.close();
        // Race 1 has 2500 per lap in km with laps ending at 9120 and 8950 hundredths; race 2 has
        // 1200 per lap in miles with laps ending at 6230, 6100 and 6050.
        watch.records.addRace(DEPARTURE_1, 2500, false, new long[] {4500, 9120}, new long[] {4410, 8950});
        watch.records.addRace(DEPARTURE_2, 1200, true, new long[] {6230}, new long[] {3010, 6100}, new long[] {6050});
        watch.putInRange();
        host.launchPaired("C0:FF:EE:00:00:01");
        host.tap("Race");
    }

    @Test
    public void racesAreReadSavedChartedExportedAndDeleted() throws Exception {
        String list = host.texts();
        // Race 1: 2 × 2500 m = 5.000 km over 9120 + 8950 = 18070 hundredths (3:00.70), and 5 km in
        // 180.7 s is 99.61 km/h, floored.
        assertTrue(list, list.contains("Race 01\n01.06.2026 - 08:00:00\n5.000 km\n99.61 km/h\n00:03:00.70"));
        // Race 2: 3 × 1200 = 3.600 mi over 6230 + 6100 + 6050 = 18380 hundredths (3:03.80), which
        // gives 70.51 mph.
        assertTrue(list, list.contains("Race 02\n02.06.2026 - 08:00:00\n3.600 mi\n70.51 mph\n00:03:03.80"));

        host.tap("Save all");
        // Save all names each race Race followed by its departure date.
        assertEquals("Race 01.06.2026", stored(DEPARTURE_1).getName());
        assertEquals("Race 02.06.2026", stored(DEPARTURE_2).getName());

        host.tap("times_submenu_imageview_chart");
        // The chart has one column for each listed race.
        assertEquals(2, ((ColumnChartView) host.top().findViewById(R.id.chart)).getColumnChartData().getColumns().size());
        host.tap("times_submenu_imageview_export");
        // Lap 3 of race 2 is 6050 hundredths, or 1:00.50, and 1.2 / 60.5 s × 3600 = 71.40; the
        // default separator is a comma.
        assertTrue(export().contains("Race 02,,,,,,,,3,00:01:00.50,71.40,,,\n"));
        // The phone turns: the screen made anew lists the races read again.
        host.rotate();
        assertTrue(host.texts(), host.texts().contains("Race 02\n02.06.2026 - 08:00:00\n3.600 mi"));

        host.tap("times_button_phone");
        // Deleting on the phone tab removes only the Realm copy, and reopening the tile checks
        // that the rebuilt list no longer shows it.
        host.longTap("Race 01 Race 01.06.2026");
        host.tap("Yes");
        host.back();
        host.tap("Race");
        host.tap("times_button_phone");
        assertFalse(host.texts(), host.texts().contains("Race 01.06.2026"));
        assertNull(stored(DEPARTURE_1));

        host.tap("times_button_watch");
        // Deleting race 1 on the watch tab shifts the remaining race to index 0.
        host.longTap("Race 01");
        host.tap("Yes");
        assertEquals(1, watch.records.raceCount());
        assertEquals(DEPARTURE_2, watch.records.raceDeparture(0));

        host.tap("Delete all");
        host.tap("Yes");
        assertEquals(0, watch.records.raceCount());
        // Delete all on the watch tab leaves race 2's phone copy, which only the phone tab's own
        // Delete all removes.
        host.tap("times_button_phone");
        host.tap("Delete all");
        host.tap("Yes");
        assertNull(stored(DEPARTURE_2));
        assertTrue(host.texts(), host.texts().contains("No race recorded"));
    }

    @Test
    public void lapScreenEditsTheLengthRenamesSavesAndDeletes() throws Exception {
        host.tap("Save all");
        host.tap("Race 01");
        // Lap 2's 8950 hundredths beat lap 1's 9120, so it is the best lap, and 2.5 km in 89.5 s
        // is 100.55 km/h, floored.
        assertTrue(host.texts(), host.texts().contains("Lap 02\nBest lap\n100.55 km/h\n00:01:29.50"));
        // Turned first: the length picked below still reaches the list shown.
        host.rotate();
        host.tap("racelap_textview_laplength");
        host.pick("numberpicker_km2", "3" + new DecimalFormatSymbols().getDecimalSeparator());
        host.tap("OK");
        // The picked length is written to the watch: race 0's per-lap length becomes 3500, so the
        // list shows 2 × 3500 = 7.000 km.
        assertEquals(3500, watch.records.raceLength(0));
        host.back();
        assertTrue(host.texts(), host.texts().contains("Race 01\n01.06.2026 - 08:00:00\n7.000 km"));
        // The first row's race is no longer the one on the phone: its recycled row drops the mark.
        assertEquals(View.GONE, savedIcon(0));
        // Race 2 is unchanged since Save all, so its row keeps the saved mark.
        assertEquals(View.VISIBLE, savedIcon(1));

        host.tap("times_button_phone");
        host.tap("Race 02 Race 02.06.2026");
        host.tap("racelap_imageview_edit");
        host.type("racelap_edittext_name", "Night run");
        host.done();
        // The rename reaches the Realm copy once done is pressed.
        assertEquals("Night run", stored(DEPARTURE_2).getName());
        host.tap("racelap_textview_laplength");
        host.pick("numberpicker_unit", "km");
        host.tap("OK");
        // The unit change reaches only the phone copy, and the watch's race 2 at index 1 stays in
        // miles.
        assertFalse(stored(DEPARTURE_2).isMiles());
        assertTrue(watch.records.raceInMiles(1));
        host.tap("times_submenu_imageview_chart");
        // The phone copy has three laps, so the chart shows three columns.
        assertEquals(3, ((ColumnChartView) host.top().findViewById(R.id.chart)).getColumnChartData().getColumns().size());
        host.tap("times_submenu_imageview_export");
        // With the unit now km, the export row carries the new name and a total length of 3.600
        // km.
        assertTrue(export().startsWith("Name,Date,Time,Length unit,Total length,Speed unit,Average speed,Total time,"
                + "Lap,Lap time,Lap average speed,Split,Split time,Segment time\nNight run,02.06.2026,08:00:00,km,3.600,"));
        host.tap("times_submenu_imageview_list");
        // Delete from the list submenu removes the phone copy.
        host.tap("Delete");
        host.tap("Yes");
        assertNull(stored(DEPARTURE_2));

        host.tap("times_button_watch");
        host.tap("Race 02");
        host.tap("Save");
        // Saving from the watch tab stores a new copy under the default name, not Night run.
        assertEquals("Race 02.06.2026", stored(DEPARTURE_2).getName());
    }

    @Test
    public void lapOpensItsSplitsUntilTheRaceMenuIsUsedOnTheWatch() {
        host.tap("Race 02");
        host.tap("Lap 02");
        // Tapping a lap opens its split screen.
        assertEquals(RaceSplitActivity.class, host.top().getClass());
        // Split 1 is 3010 hundredths, the last segment is 6100 − 3010 = 3090, and the total is the
        // lap's 6100.
        assertTrue(host.texts(), host.texts().contains("Race 02\nLap 02\nSplit 01\n00:00:30.10\n00:00:30.10\n"
                + "Last segment\n00:00:30.90\nTotal time\n00:01:01.00"));

        // Switching the watch to its race menu takes the app back to the dashboard within the 500
        // ms idle.
        watch.setActiveMenu(StandInWatch.MENU_RACE);
        host.idle(500);
        assertEquals(DashboardActivity.class, host.top().getClass());
    }

    @Test
    public void settingsWriteHandParkAndLapLength() {
        host.tap("times_button_settings");
        // Turned first: the length picked below is still the one written.
        host.rotate();
        host.tap("race_settings_switchcompat_handpark");
        host.tap("race_settings_textview_laplength");
        host.pick("numberpicker_m1", "1");
        host.tap("OK");
        host.tap("Synchronize");
        byte[] held = watch.racingSettingsBytes();
        // Only bits 0x60 of byte 0 are checked, and with hand park on they read 0x40.
        assertEquals(0x40, held[0] & 0x60);
        // Bytes 1 to 3, read as one big-endian 24-bit number, hold the lap length that was
        // written.
        assertEquals(5100, (held[1] & 0xFF) << 16 | (held[2] & 0xFF) << 8 | (held[3] & 0xFF));
    }

    private static RaceDB stored(long departureSeconds) {
        Realm realm = DB.getInstance();
        // Departures are stored in ms, so the seconds are multiplied by 1000, and findFirst
        // returns null when no race matches.
        RaceDB race = realm.where(RaceDB.class).equalTo("departureTimestamp", departureSeconds * 1000).findFirst();
        realm.close();
        return race;
    }

    private int savedIcon(int row) {
        ListView list = (ListView) host.top().findViewById(android.R.id.list);
        // getChildAt counts the ListView's visible, recycled rows, not adapter positions.
        return list.getChildAt(row).findViewById(R.id.race_list_element_imageview_saved).getVisibility();
    }

    private String export() throws Exception {
        // Reads back, as UTF-8, the first external-cache file whose name starts with race_.
        File[] files = host.app.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("race_"));
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }
}
