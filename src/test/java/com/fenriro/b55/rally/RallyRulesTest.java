/*
 * Checks how rally records on a StandInWatch decode into Rally, RallyStage and RallySplit objects,
 * and how an overflowed stage is kept out of the totals shown on screen and written to CSV.
 * openRallies pairs the watch and opens the rally tile, so records must be added before it is
 * called. One test builds a stage directly to check the overflow rule without the app.
 */
package com.fenriro.b55.rally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.RallySplit;
import com.fenriro.b55.entities.RallyStage;
import com.fenriro.b55.services.WatchService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.Host;
import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RallyRulesTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:0A";

    private final StandInWatch watch = new StandInWatch("B55", ADDRESS);
    @Rule
    public final Host host = new Host();

    private void openRallies() {
        watch.putInRange();
        host.launchPaired(ADDRESS);
        host.tap("Rally");
        // The idle gives the rally list time to load before the test inspects it.
        host.idle(1000);
    }

    @Test
    public void streamDecodesSplitsPastTwentyOneFixedTimesAndPenalties() {
        long[] splits = new long[25];
        for (int i = 0; i < splits.length; i++) {
            // Split i is (i + 1) × 1000 and reads back ×10 as ms, so 25 splits end at 250000 ms
            // with 10000 ms segments.
            splits[i] = (i + 1) * 1000L;
        }
        watch.records.addRally(75);
        // Penalties given in seconds come back ×1000 as ms, so 12 becomes 12000.
        watch.records.addRallyStage(0, 1700100000L, 12, splits);
        watch.records.addRallyStage(0, 1700103600L, 9, 7000);
        // A fixed time of 3725 s replaces the stage's measured 7000 and its penalty of 9, giving a
        // total of 3725000 ms and a penalty of 0.
        watch.records.setRallyStageFixedTime(0, 1, 3725);
        watch.records.addRally(0);
        watch.records.addRallyStage(1, 1700200000L, 0, 4200);
        openRallies();

        List<Rally> rallies = WatchService.getInstance(host.app).getRallies();
        assertEquals(2, rallies.size());
        RallyStage measured = rallies.get(0).getStages().get(0);
        assertEquals(25, measured.getSplits().size());
        assertEquals(250000, measured.getTotalTime());
        assertEquals(10000, measured.getSplits().get(24).getSegmentTime());
        assertEquals(1700100000000L, measured.getDepartureTimestamp());
        assertEquals(12000, measured.getPenalty());
        assertFalse(measured.isFixedTime());
        RallyStage fixed = rallies.get(0).getStages().get(1);
        assertTrue(fixed.isFixedTime());
        assertEquals(3725000, fixed.getTotalTime());
        assertEquals(0, fixed.getPenalty());
        // The rally's own penalty of 75 is kept apart from the stage penalties and comes back as
        // 75000 ms.
        assertEquals(75000, rallies.get(0).getPenalty());
        assertEquals(42000, rallies.get(1).getTotalTime());
    }

    @Test
    public void stageWithoutFixedTimeRecordIsMeasuredAndCanOverflow() {
        RallyStage stage = new RallyStage();
        RallySplit split = new RallySplit();
        // 360000000 ms is 100 h, enough for overflow, and with no fixed-time record the stage
        // counts as measured.
        split.setSplitTime(360000000);
        stage.addSplit(split);
        assertFalse(stage.isFixedTime());
        assertTrue(stage.isOverflow());
    }

    @Test
    public void overflowedStagesLeaveTheTotalsListAndCsv() throws Exception {
        watch.records.addRally(2);
        watch.records.addRallyStage(0, 1700300000L, 5, 6000);
        // 36000000 hundredths is 100 h, so this stage overflows, and so does rally 2's only stage.
        watch.records.addRallyStage(0, 1700303600L, 7, 36000000);
        watch.records.addRally(4);
        watch.records.addRallyStage(1, 1700400000L, 3, 36000000);
        openRallies();

        String screen = host.texts();
        // Rally 1 shows a penalty of 2 + 5 = 7 s, leaving out the overflowed stage's 7, and a
        // total of 60 + 7 = 67 s.
        assertTrue(screen, screen.contains("00:00:07\nTotal time\n00:01:07.00"));
        // Rally 2 has only an overflowed stage, so it shows a penalty of 00:00:00 despite its own
        // 4 and a total of OVERFLOW.
        assertTrue(screen, screen.contains("00:00:00\nTotal time\nOVERFLOW"));

        host.tap("times_submenu_imageview_export");
        File[] files = host.app.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("rally_"));
        List<String> rows = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        // Row 1 is rally 1's total, penalties, rally penalty and stage time; the CSV keeps the
        // same exclusions as the screen.
        assertEquals("Rally 01,00:01:07.00,00:00:07.00,00:00:02.00,00:01:00.00,,,,,,,,,", rows.get(1));
        assertTrue(rows.get(3), rows.get(3).matches("Rally 01,,,,,2,.*,OVERFLOW,00:00:07.00,OVERFLOW,,"));
        assertEquals("Rally 02,OVERFLOW,00:00:00.00,00:00:00.00,OVERFLOW,,,,,,,,,", rows.get(4));
    }
}
