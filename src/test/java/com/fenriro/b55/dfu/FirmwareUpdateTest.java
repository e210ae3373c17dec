/*
 * Runs the app's firmware check and update against a FirmwareServer serving files from a temporary
 * folder and a StandInWatch whose DFU side records erases and written blocks. fw.json decides what
 * is offered through fw_version, fw_min_nordic and app_min_android_version, weighed against the
 * versions in the class comment, and the firmware file holds TI-TXT blocks built with
 * FileParserTest. The server and the update run on real threads, so the tests wait for dialog
 * titles in real time.
 */
package com.fenriro.b55.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.fenriro.b55.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import standin.FirmwareServer;
import standin.Host;
import standin.StandInWatch;

/** The stand-in watch runs TI 3.30 and Nordic 1.5 (3030 and 1005); the app is 1.0.5 (1000). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Rule
    public final Host host = new Host();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FirmwareServer server;

    @After
    public void closeServer() {
        if (server != null) {
            server.close();
        }
    }

    private void serve(String name, String content) throws IOException {
        // Files go under fw/racing in the served root, with any missing parent folders created.
        File file = new File(folder.getRoot(), "fw/racing/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    private void serveCheck(int fwVersion, int minNordic, int minApp) throws IOException {
        serve("fw.json", "{\"fw_version\": " + fwVersion + ", \"fw_min_nordic\": " + minNordic
                + ", \"app_min_android_version\": " + minApp + "}");
    }

    private Host connect(StandInWatch watch) throws IOException {
        // The server exists before the launch because the check runs on connecting.
        server = new FirmwareServer(folder.getRoot());
        watch.putInRange();
        host.launchPaired(watch.getAddress());
        // Waits up to 10 s for any dialog, the app's answer to that check.
        awaitDialog(host, null, 10);
        return host;
    }

    /**
     * Waits as a user would, at most the given seconds (the app's own search gives up after 10),
     * until a dialog with that title, or any title if null, is on top; returns the title on top.
     * The firmware server answers and the update runs on real threads.
     */
    private static String awaitDialog(Host host, String title, int seconds) {
        // seconds * 10 rounds of 100 ms in real time, about the given seconds in all.
        for (int i = 0; i < seconds * 10; i++) {
            String shown = dialogTitle(host);
            if (shown != null && (title == null || title.equals(shown))) {
                break;
            }
            host.idleInRealTime(100);
        }
        return dialogTitle(host);
    }

    /** The title of the dialog on top, or null. */
    private static String dialogTitle(Host host) {
        List<View> windows = host.windows();
        TextView title = windows.get(windows.size() - 1).findViewById(R.id.textView_title);
        // A title counts only when more than one window is open; the last window is the one on
        // top.
        return windows.size() > 1 && title != null ? title.getText().toString() : null;
    }

    @Test
    public void offeredUpdateIsWrittenToTheWatch() throws Exception {
        StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:0F:01");
        watch.setNextFirmwareZone(1);
        // 3031 is above the watch's 3030 and both minimums equal what the watch and app run, so an
        // update is offered.
        serveCheck(3031, 1005, 1000);
        String[] addresses = {"8000", "8100", "8200", "8300"};
        StringBuilder file = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            // Four blocks with seeds 0, 40, 80 and 120.
            file.append(FileParserTest.block(addresses[i], 40 * i));
        }
        // Served as fw.txt.1 while the watch reports next firmware zone 1; the test without a zone
        // serves fw.txt.
        serve("fw.txt.1", file + "q\n");
        Host host = connect(watch);
        assertEquals("Watch update available", dialogTitle(host));

        watch.dfu.failNextBlock();
        // A refused write is retried, and the next writes go on: each block's start fails once.
        watch.dfu.refuseEachBlockStartOnce();
        host.tap("Update");

        assertEquals(host.texts(), "Update complete", awaitDialog(host, "Update complete", 60));
        assertEquals(4, watch.dfu.blocks().size());
        for (int i = 0; i < addresses.length; i++) {
            // Each block is looked up by its address as a number, 0x8000 to 0x8300, and must hold
            // its seed's bytes.
            assertArrayEquals(FileParserTest.data(40 * i), watch.dfu.blocks().get(Integer.parseInt(addresses[i], 16)));
        }
        assertEquals("the block refused with 0x52 is erased and sent again", 3, watch.dfu.eraseCount());
        assertTrue(watch.dfu.isStopped());
    }

    @Test
    public void fileWithNoBlockEndsTheUpdateAsFailed() throws Exception {
        StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:0F:04");
        serveCheck(3031, 1005, 1000);
        // Only the end mark, so the file yields no block.
        serve("fw.txt", "q\n");
        Host host = connect(watch);
        host.tap("Update");

        assertEquals(host.texts(), "Update failed", awaitDialog(host, "Update failed", 70));
        // The update ends as failed without the watch ever starting DFU.
        assertEquals(0, watch.dfu.startCount());
    }

    @Test
    public void drawerCheckSaysWhyNoUpdateIsOffered() throws Exception {
        StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:0F:02");
        watch.setBatteryLevel(49);
        serveCheck(3031, 1005, 1000);
        Host host = connect(watch);
        // Nothing is offered on connecting while the watch battery is 49.
        assertEquals("nothing offered on connecting", null, dialogTitle(host));
        host.tap("Open settings");
        host.idle(1000);

        assertEquals("Battery too low", check(host));
        watch.setBatteryLevel(50);
        assertEquals("Watch update available", check(host));
        serveCheck(3030, 1005, 1000);
        // 50 lifts the battery refusal; 3030 equals the watch's TI version, so nothing newer is
        // offered.
        assertEquals("No update", check(host));
        serveCheck(3031, 1006, 1000);
        // A minimum Nordic of 1006 exceeds the watch's 1005, and a minimum app of 1001 exceeds the
        // app's 1000 below.
        assertEquals("No update", check(host));
        serveCheck(3031, 1005, 1001);
        assertEquals("App update needed", check(host));
        serveCheck(3031, 1005, 1000);
        // A sticky ACTION_BATTERY_CHANGED at 49 of 100 brings the refusal back with the watch at
        // 50, so the phone's battery level counts as well.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 49).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals("Battery too low", check(host));
    }

    /** Taps the drawer's "Watch update", returns the title of the answer and closes it. */
    private static String check(Host host) {
        host.tap("Watch update");
        String title = awaitDialog(host, null, 10);
        // Closing the answer lets the next check start with no dialog on top.
        host.tap("button_close");
        return title;
    }

    @Test
    public void updateAskedWithTheWatchGoneLeavesNoProgressDialog() throws Exception {
        StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:0F:03");
        serveCheck(3031, 1005, 1000);
        Host host = connect(watch);
        assertEquals("Watch update available", dialogTitle(host));

        watch.leaveRange();
        // Three seconds for the app to notice the watch has gone.
        host.idle(3000);
        host.tap("Update");

        // The tap answers with the not-connected dialog, and no update progress stays behind it.
        assertEquals("Watch not connected", dialogTitle(host));
        host.tap("button_close");
        assertFalse(host.texts(), host.texts().contains("Updating the watch"));
    }
}
