/*
 * Drives the rally list, stages screen and splits screen, checking the StandInWatch's records and
 * the saved phone copy after rotation, saving, renaming, penalty and fixed-time edits, deletes and
 * settings. openRallies loads one rally of two stages and opens the tile, and each test passes its
 * own departure time. The totals follow from stage 1's 4:00, stage 2's fixed 5:00 and 10 + 30 s of
 * penalties, which give 9:40.
 */
package com.fenriro.b55.rally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenriro.b55.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import standin.Host;
import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RallyTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:09";

    private final StandInWatch watch = new StandInWatch("B55", ADDRESS);
    @Rule
    public final Host host = new Host();

    /** The rally of the issue: stage 1 with 3 splits (4:00) and a 10 s penalty, stage 2 fixed at 5:00, rally penalty 30 s. */
    /** Each test's rally departs at its own time, so a rally another test left on the phone is not taken for it. */
    private void openRallies(long departure) {
        watch.records.addRally(30);
        watch.records.addRallyStage(0, departure, 10, 6000, 15000, 24000);
        watch.records.addRallyStage(0, departure + 3600, 0, 50000);
        watch.records.setRallyStageFixedTime(0, 1, 300);
        watch.putInRange();
        host.launchPaired(ADDRESS);
        host.tap("Rally");
        host.idle(1000);
    }

    private String screen() {
        return host.texts();
    }

    private int savedMark() {
        // Finds the first view with this id on the top screen, which is the first row's mark.
        return host.top().findViewById(R.id.rally_list_element_imageview_saved).getVisibility();
    }

    @Test
    public void rallyListReadsSavesChartsExportsAndDeletes() throws Exception {
        openRallies(1700001000L);
        // The phone turns: the list made anew from its saved state still gets the rallies read again.
        host.rotate();
        // 4:00 + 5:00 + 40 s of penalties = 9:40.
        assertTrue(screen(), screen().contains("Rally 01") && screen().contains("00:00:40") && screen().contains("00:09:40.00"));

        host.tap("Save all");
        assertEquals(View.VISIBLE, savedMark());

        host.tap("times_submenu_imageview_chart");
        float top = 0;
        for (SubcolumnValue value : ((ColumnChartView) host.top().findViewById(R.id.chart)).getChartData().getColumns().get(0).getValues()) {
            top += value.getValue();
        }
        // The first column's stacked values add up to 580, which is 540 s of stage time plus 40 s
        // of penalties.
        assertEquals(580f, top, 0.01f);

        host.tap("times_submenu_imageview_export");
        File[] files = host.app.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("rally_"));
        List<String> rows = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(6, rows.size());
        // The rally row holds total 9:40, penalties 40 s, rally penalty 30 s and stage time 9:00.
        assertEquals("Rally 01,00:09:40.00,00:00:40.00,00:00:30.00,00:09:00.00,,,,,,,,,", rows.get(1));
        assertTrue(rows.get(2), rows.get(2).matches("Rally 01,,,,,1,.*,00:04:10.00,00:00:10.00,00:04:00.00,,"));
        // A split row of stage 1: split 1 at 6000 hundredths is 1:00, and its segment is the same.
        assertEquals("Rally 01,,,,,1,,,,,,1,00:01:00.00,00:01:00.00", rows.get(3));
        // Stage 2's fixed time gives 5:00 with no penalty.
        assertTrue(rows.get(5), rows.get(5).matches("Rally 01,,,,,2,.*,00:05:00.00,00:00:00.00,00:05:00.00,,"));

        host.tap("times_submenu_imageview_list");
        // A long press on the watch list deletes the rally from the watch.
        host.longTap("Rally 01");
        host.tap("Yes");
        assertEquals(0, watch.records.rallyCount());
        assertTrue(screen(), screen().contains("No rally recorded"));

        // The saved copy stays on the phone until Delete all is used there.
        host.tap("times_button_phone");
        host.tap("Delete all");
        host.tap("Yes");
        assertTrue(screen(), screen().contains("No rally recorded"));
    }

    @Test
    public void stagesScreenEditsThePenaltySavesRenamesAndDeletes() {
        openRallies(1700002000L);
        host.tap("Save all");
        host.tap("Rally 01");
        host.rotate();
        host.tap("00:00:30");
        host.pick("numberpicker_s", "31");
        host.tap("OK");
        // The picked rally penalty is written to the watch, and the total rises by 1 s to 9:41.
        assertEquals(31, watch.records.rallyPenalty(0));
        assertTrue(screen(), screen().contains("00:09:41.00"));

        host.tap("Save");
        host.tap("times_button_phone");
        // The saved copy is found on the phone tab by its total of 9:41, saved after the penalty
        // edit.
        host.tap("00:09:41.00");
        host.tap("rallystage_imageview_edit");
        host.type("rallystage_edittext_name", "Morning");
        host.done();
        host.back();
        assertTrue(screen(), screen().contains("Morning"));

        host.tap("Morning");
        host.tap("Delete");
        host.tap("Yes");
        assertTrue(screen(), !screen().contains("Morning"));
        // Deleting the phone copy leaves the watch's rally in place.
        assertEquals(1, watch.records.rallyCount());
    }

    @Test
    public void splitsScreenEditsThePenaltyConvertsToFixedTimeAndDeletesAStage() {
        openRallies(1700003000L);
        host.tap("Save all");
        host.tap("Rally 01");
        host.tap("Stage 01");
        host.rotate();
        host.tap("00:00:10");
        host.pick("numberpicker_s", "11");
        host.tap("OK");
        // The picked stage penalty of 11 s is written to the watch, and stage 1 becomes 4:11.
        assertEquals(11, watch.records.stagePenalty(0, 0));
        assertTrue(screen(), screen().contains("00:04:11.00"));

        host.tap("Delete");
        host.tap("Fixed time");
        // Switching to fixed time starts the stage at 0 s, and picking minute 01 then writes 60.
        assertEquals(0, watch.records.stageFixedTime(0, 0));
        host.tap("00:00:00");
        host.pick("numberpicker_m", "01");
        host.tap("OK");
        assertEquals(60, watch.records.stageFixedTime(0, 0));

        host.back();
        host.tap("Stage 02");
        host.tap("Delete");
        host.tap("Yes");
        assertEquals(1, watch.records.rallyStageCount(0));
        // With only stage 1 left, fixed at 60 s, the total of 1:30 is those 60 s plus the 30 s
        // rally penalty, and the stage's 11 s penalty no longer counts.
        assertTrue(screen(), screen().contains("00:01:30.00") && !screen().contains("Stage 02"));

        // Changed since it was saved: the list no longer marks it saved.
        host.back();
        assertEquals(View.GONE, savedMark());
        host.tap("times_button_phone");
        host.tap("Delete all");
        host.tap("Yes");
    }

    @Test
    public void settingsWriteHandPark() {
        openRallies(1700004000L);
        host.tap("times_button_settings");
        host.tap("Hand park");
        host.tap("Synchronize");
        // Hand park sets bit 0x80 of byte 0.
        assertEquals(0x80, watch.racingSettingsBytes()[0] & 0x80);
    }
}
