/*
 * Drives the regularity rally screens from the dashboard tile: the watch's rally is listed,
 * charted, saved, exported, renamed and deleted, its stage configuration is kept, edited and sent
 * back, and the hand park setting is written. Each child on the watch pairs a target with a
 * measured time in seconds, and −1 marks a stage not achieved. open pairs the watch and opens the
 * tile. Each test uses its own departure, so saved() finds only the copy that test stored, and
 * exported() rebuilds the CSV name from today's date.
 */
package com.fenriro.b55.regrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.db.RegRallyDB;
import com.fenriro.b55.services.DB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Host;
import standin.StandInWatch;

/** Regularity rally jobs K1-K4 (issue 10), from the dashboard tile, on the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RegRallyJobsTest {

    @Rule
    public final Host host = new Host();

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    /** A stage-mode reg rally departed at noon UTC that day: stages late, early, goal, not achieved. */
    private static StandInWatch stageRally(long departureSeconds) {
        StandInWatch watch = new StandInWatch("B55", ADDRESS);
        // false selects stage mode, while splitRallyIsReadAsRunningTotals passes true for split
        // mode.
        watch.records.setRegRally(departureSeconds, false);
        // Each child is given as target then measured time: 5 s late, 4 s early, on goal, then not
        // achieved.
        watch.records.addRegRallyChild(120, 125);
        watch.records.addRegRallyChild(180, 176);
        watch.records.addRegRallyChild(150, 150);
        watch.records.addRegRallyChild(200, -1);
        return watch;
    }

    private Host open(StandInWatch watch) {
        watch.putInRange();
        host.launchPaired(ADDRESS);
        host.tap("Regularity rally");
        // Returns the shared host field, so tests that keep the result in a local named host hold
        // that same object.
        return host;
    }

    private static RegRallyDB saved(long departureSeconds) {
        // Departure seconds ×1000 match the stored ms, and findFirst returns null once the copy is
        // deleted.
        return DB.getInstance().where(RegRallyDB.class).equalTo("departureTimestamp", departureSeconds * 1000).findFirst();
    }

    private static List<Column> chartColumns(Host host) {
        return ((ColumnChartView) host.top().findViewById(R.id.chart)).getColumnChartData().getColumns();
    }

    private static String exported(Host host) throws Exception {
        String name = "regrally_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".csv";
        return new String(Files.readAllBytes(new File(host.app.getExternalCacheDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void watchRegRallyIsReadChartedSavedExportedAndDeletedByLongPress() throws Exception {
        StandInWatch watch = stageRally(1700049600L);
        Host host = open(watch);
        // The phone turns: the list made anew from its saved state still gets the rally read again.
        host.rotate();
        String list = host.texts();
        // 3 of 4 stages are achieved, and the list shows −4 s early and 5 s late.
        assertTrue(list, list.contains("Stage (3/4)") && list.contains("-00:00:04") && list.contains("00:00:05"));

        host.tap("times_submenu_imageview_chart");
        // The first column's value of 9 matches the 5 s and 4 s deviations added together, with
        // the on-goal stage adding 0.
        assertEquals(9f, chartColumns(host).get(0).getValues().get(0).getValue(), 0.001f);
        host.tap("times_submenu_imageview_list");

        host.tap("Save");
        // Save names the copy Regularity rally followed by its date and keeps all four children,
        // the unachieved one included.
        assertEquals("Regularity rally 15.11.2023", saved(1700049600L).getName());
        assertEquals(4, saved(1700049600L).getChilds().size());

        host.tap("times_submenu_imageview_export");
        String csv = exported(host);
        // The achieved stages' targets add up to 120 + 180 + 150 = 450 s (7:30) and their measured
        // times to 125 + 176 + 150 = 451 s (7:31), while stage 4, not achieved, shows N/A.
        assertTrue(csv, csv.contains("Regularity rally,15.11.2023,") && csv.contains(",-00:00:04,00:00:05,-,00:07:30,00:07:31,Stage,,,")
                && csv.contains(",3,00:02:30,00:02:30,00:00:00") && csv.contains(",4,00:03:20,N/A,N/A"));

        // Long-press delete sets every measured time on the watch to −1 and keeps the targets.
        host.longTap("Regularity rally");
        host.tap("Yes");
        assertFalse(host.texts(), host.texts().contains("Stage (3/4)"));
        for (long[] child : watch.records.regRallyChildren()) {
            assertEquals(-1, child[1]);
        }
    }

    @Test
    public void splitRallyIsReadAsRunningTotals() {
        StandInWatch watch = new StandInWatch("B55", ADDRESS);
        watch.records.setRegRally(1700308800L, true);
        // In split mode the targets are running totals of 60, 150 and 240, so split 2 at exactly
        // 150 shows Goal and 2 of 3 are achieved.
        watch.records.addRegRallyChild(60, 62);
        watch.records.addRegRallyChild(150, 150);
        watch.records.addRegRallyChild(240, -1);
        String list = open(watch).texts();
        assertTrue(list, list.contains("Split (2/3)") && list.contains("Goal\n00:00:00"));
    }

    @Test
    public void childScreenShowsTheStagesAndTheSavedCopyIsRenamedExportedAndDeleted() throws Exception {
        Host host = open(stageRally(1700136000L));
        host.tap("Regularity rally");
        String stages = host.texts();
        assertTrue(stages, stages.contains("Late") && stages.contains("Early") && stages.contains("Goal") && stages.contains("N/A")
                && stages.contains("00:07:30") && stages.contains("00:07:31"));
        host.tap("times_submenu_imageview_chart");
        assertEquals(4, chartColumns(host).size());
        // There is one column per stage, and stage 2, 4 s early, is charted as −4.
        assertEquals(-4f, chartColumns(host).get(1).getValues().get(0).getValue(), 0.001f);
        host.tap("times_submenu_imageview_list");
        host.tap("Save");

        host.tap("times_button_phone");
        // The saved copy is listed on the phone tab under its default name.
        host.tap("Regularity rally 16.11.2023");
        host.tap("regrallychild_imageview_edit");
        host.type("regrallychild_edittext_name", "Vosges");
        host.done();
        assertEquals("Vosges", saved(1700136000L).getName());
        host.tap("times_submenu_imageview_export");
        assertTrue(exported(host).contains("Vosges,16.11.2023,"));

        host.tap("Delete");
        host.tap("Yes");
        assertNull(saved(1700136000L));
    }

    @Test
    public void configurationKeptThenReplacedBySplitsPastTenMinutesIsSent() {
        StandInWatch watch = stageRally(1700222400L);
        Host host = open(watch);
        host.tap("Delete");
        // Keeping the configuration clears the results, so the first child's measured time becomes
        // −1, but leaves the four targets.
        host.tap("Delete (keep configuration)");
        assertTrue(host.texts(), host.texts().contains("04 stages configured"));
        assertEquals(-1, watch.records.regRallyChildren().get(0)[1]);

        host.tap("regrally_button_configuration");
        assertTrue(host.texts(), host.texts().contains("Stage 02\n00:03:00") && host.texts().contains("Stage 04\n00:03:20"));
        host.tap("Stage 02");
        host.tap("OK");
        host.tap("Synchronize");
        // The targets of 120, 180, 150 and 200 s are sent ×100 as 12000, 18000, 15000 and 20000.
        assertEquals(Map.of(0, 12000L, 1, 18000L, 2, 15000L, 3, 20000L), watch.regRallyConfig());
        host.tap("Reset stages");
        host.tap("OK");
        for (int i = 0; i < 3; i++) {
            // Three new stages are added after the reset.
            host.tap("regrallyconf_imageview_add");
        }
        host.rotate();
        host.tap("Stage 03");
        host.pick("numberpicker_h", "01");
        host.tap("OK");
        host.tap("Split");
        // Picking hour 01 for split 3 makes it 01:00:03, keeping its minutes and seconds.
        assertTrue(host.texts(), host.texts().contains("Split 03\n01:00:03"));
        host.tap("Synchronize");
        assertTrue(watch.regRallyConfigIsSplit());
        // 360300 is 3603 s ×100, the 01:00:03 shown, while splits 1 and 2 stay at 1 s and 2 s.
        assertEquals(Map.of(0, 100L, 1, 200L, 2, 360300L), watch.regRallyConfig());

        // A split set past the next one is refused; the watch keeps what it holds.
        host.tap("Split 01");
        host.pick("numberpicker_h", "01");
        host.tap("OK");
        host.tap("Synchronize");
        assertTrue(host.texts(), host.texts().contains("Invalid splits"));
        assertEquals(100L, (long) watch.regRallyConfig().get(0));
    }

    @Test
    public void settingsWriteTheHandPark() {
        StandInWatch watch = new StandInWatch("B55", ADDRESS);
        Host host = open(watch);
        host.tap("times_button_settings");
        host.tap("Hand park");
        host.tap("Synchronize");
        // Hand park appears as 0x10 in the high four bits of byte 0.
        assertEquals(0x10, watch.racingSettingsBytes()[0] & 0xF0);
        // Bytes 2 and 3, read as one big-endian number, give 5000.
        assertEquals(5000, (watch.racingSettingsBytes()[2] & 0xFF) << 8 | (watch.racingSettingsBytes()[3] & 0xFF));
    }
}
