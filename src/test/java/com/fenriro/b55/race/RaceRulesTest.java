/*
 * Checks the race rules below the screens: how a StandInWatch's race records decode into Race, lap
 * and split objects, how speeds are floored and overflowed laps kept out of totals, which CSV rows
 * exportRaceCSV writes, and that deleting a race in Realm removes only its own laps and splits.
 * The first test goes through the app's race tile and WatchService; the others build Race objects
 * directly with the race and lap helpers, which derive segment times from cumulative split times.
 */
package com.fenriro.b55.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.RaceLap;
import com.fenriro.b55.entities.RaceSplit;
import com.fenriro.b55.entities.db.RaceDB;
import com.fenriro.b55.entities.db.RaceLapDB;
import com.fenriro.b55.entities.db.RaceSplitDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.utils.CSVRacingUtils;
import com.fenriro.b55.utils.RacingUtils;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.Host;
import standin.StandInWatch;

/** The rules the race jobs rest on: record decoding, speeds and overflow, CSV rows, deletes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RaceRulesTest {

    /**
     * 36,000,000 hundredths is 360,000 s, or 100 h, and a lap of exactly this time is treated as
     * overflow in these tests.
     */
    private static final long OVER_100_H = 36000000L; // 1/100 s
    @Rule
    public final Host host = new Host();

    @Test
    public void watchRecordsGiveLapsSplitsBestLapAndOverflow() {
        StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:00:01");
        long[] manySplits = new long[23]; // splits 22 and 23 come as "append" records (21)
        for (int i = 0; i < manySplits.length; i++) {
            // Split i is (i + 1) × 100 hundredths, so split 23 is 2300 and reads back as 23000 ms.
            manySplits[i] = (i + 1) * 100L;
        }
        // Three laps: 23 splits, one split at the overflow mark, and two splits ending at 2000
        // hundredths, which is 20000 ms.
        watch.records.addRace(1780473600L, 0xABCDEF, true, manySplits, new long[] {OVER_100_H}, new long[] {1500, 2000});
        watch.putInRange();
        host.launchPaired("C0:FF:EE:00:00:01");
        host.tap("Race");
        // The races are taken from WatchService once the tile has opened, before the test leaves
        // the screen.
        Race race = WatchService.getInstance(host.app).getRaces().get(0);
        host.back();

        // Departure seconds come back multiplied by 1000 as ms; the length and the miles flag pass
        // through unchanged.
        assertEquals(1780473600000L, race.getDepartureTimestamp());
        assertEquals(0xABCDEF, race.getLength());
        assertTrue(race.isMiles());
        List<RaceSplit> splits = race.getLaps().get(0).getSplits();
        assertEquals(23, splits.size());
        assertEquals(23000, splits.get(22).getSplitTime());
        assertEquals(1000, splits.get(22).getSegmentTime());
        assertEquals(1000, splits.get(21).getSegmentTime());
        assertTrue(race.getLaps().get(1).isOverflow());
        // The overflowed lap is neither best nor counted: lap 3 at 20000 ms beats lap 1 at 23000
        // ms, and the total is their sum.
        assertFalse(race.getLaps().get(0).isBestLap());
        assertTrue(race.getLaps().get(2).isBestLap());
        assertEquals(23000 + 20000, race.getTotalTime());
    }

    @Test
    public void speedsAreFlooredAndOverflowedLapsLeftOut() {
        // Times here are in ms, as the helpers build them, so OVER_100_H × 10 is 100 h.
        Race race = race(1000, lap(61000), lap(OVER_100_H * 10));
        // 1 km in 61 s: 59.016 km/h
        assertEquals(59.01f, race.getLaps().get(0).getAverageSpeed(race.getLength()), 0.0001f);
        // Only the first lap's 1000 m counts toward the 1.0 km total because the overflowed lap is
        // left out, so the race speed equals that lap's speed.
        assertEquals(1.0f, race.getTotalLength(), 0.0001f);
        assertEquals(59.01f, race.getAverageSpeed(), 0.0001f);
        assertFalse(race.isOverflow());

        Race overflowed = race(1000, lap(OVER_100_H * 10));
        // With every lap overflowed the race itself is overflow and its average speed is 0.
        assertTrue(overflowed.isOverflow());
        assertEquals(0f, overflowed.getAverageSpeed(), 0f);
    }

    @Test
    public void csvRowsFollowTheSeparatorAndOverflow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A false comma preference makes the export use semicolons, and commit stores it before
        // the export reads it.
        activity.getSharedPreferences("PREFS_FENRIRO", Context.MODE_PRIVATE).edit()
                .putBoolean("PREFS_CSV_FORMAT_IS_COMMA", false).commit();
        Race race = race(1000, lap(30000, 61000), lap(OVER_100_H * 10));
        race.setName("Track day");
        race.setDepartureTimestamp(1780300800000L);

        CSVRacingUtils.exportRaceCSV(activity, race, 0, false, Utils.prepareDateFormatter(true),
                Utils.prepareTimeFormatter(false, true));
        // Rows run header, race, then for each lap a lap row and its split rows; the race total
        // 00:01:01.00 leaves out the overflowed lap, which shows OVERFLOW and 0.00.
        assertEquals("Name;Date;Time;Length unit;Total length;Speed unit;Average speed;Total time;Lap;Lap time;"
                + "Lap average speed;Split;Split time;Segment time\n"
                + "Track day;01.06.2026;08:00:00;km;1.000;km/h;59.01;00:01:01.00;;;;;;\n"
                + "Track day;;;;;;;;1;00:01:01.00;59.01;;;\n"
                + "Track day;;;;;;;;1;;;1;00:00:30.00;00:00:30.00\n"
                + "Track day;;;;;;;;1;;;2;00:01:01.00;00:00:31.00\n"
                + "Track day;;;;;;;;2;OVERFLOW;0.00;;;\n"
                + "Track day;;;;;;;;2;;;1;OVERFLOW;OVERFLOW\n", export(activity));

        CSVRacingUtils.exportRaceCSV(activity, race, 11, true, Utils.prepareDateFormatter(true),
                Utils.prepareTimeFormatter(false, true));
        // Index 11 with true replaces the name Track day with the numbered name Race 12, index
        // plus one.
        assertTrue(export(activity).contains("\nRace 12;01.06.2026;"));
    }

    @Test
    public void deletingARaceTakesItsLapsAndSplitsOnly() {
        Realm realm = DB.getInstance();
        // Counts are taken first, so rows other tests left in the shared Realm do not affect the
        // result.
        int laps = realm.where(RaceLapDB.class).findAll().size();
        int splits = realm.where(RaceSplitDB.class).findAll().size();
        realm.beginTransaction();
        // The deleted race has 3 laps and 6 splits at departure 0; the kept race has 1 lap and 1
        // split at departure 1.
        realm.copyToRealm(new RaceDB(race(1000, lap(1000, 2000), lap(1500, 3000), lap(900, 1900))));
        Race kept = race(1000, lap(5000));
        kept.setDepartureTimestamp(1);
        realm.copyToRealm(new RaceDB(kept));
        // deleteRace runs inside the open transaction and gets the race found by its departure of
        // 0.
        RacingUtils.deleteRace(realm.where(RaceDB.class).equalTo("departureTimestamp", 0L).findFirst());
        realm.commitTransaction();
        // Of this test's rows only the kept race's lap and split remain, one more of each than
        // before.
        assertEquals(laps + 1, realm.where(RaceLapDB.class).findAll().size());
        assertEquals(splits + 1, realm.where(RaceSplitDB.class).findAll().size());
        realm.close();
    }

    /** Laps of cumulative split times (ms); departure 0. */
    private static Race race(int length, RaceLap... laps) {
        Race race = new Race();
        race.setLength(length);
        for (RaceLap lap : laps) {
            race.addLap(lap);
        }
        return race;
    }

    private static RaceLap lap(long... splitTimes) {
        RaceLap lap = new RaceLap();
        for (int i = 0; i < splitTimes.length; i++) {
            RaceSplit split = new RaceSplit();
            split.setSplitTime(splitTimes[i]);
            // Segment time is the gap from the previous split, and the first split's segment is
            // its own time: lap(30000, 61000) gives segments 30000 and 31000.
            split.setSegmentTime(i == 0 ? splitTimes[i] : splitTimes[i] - splitTimes[i - 1]);
            lap.addSplit(split);
        }
        return lap;
    }

    private static String export(Context context) throws Exception {
        // Reads back, as UTF-8, the first external-cache file whose name starts with race_.
        File[] files = context.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("race_"));
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }
}
