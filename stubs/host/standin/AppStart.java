/*
 * The start command's entry (see README): runs the app's launcher under Robolectric, the Android
 * host, with the stand-in watch in range, then takes a user's steps from -Dsteps="step; step; ..."
 * (see Host.step), printing what the screen shows after each and saving screenshots to
 * target/screens. Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
package standin;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:00:01");
        // Chrono and lap timer (issue 7): a chrono run with 3 splits, a lap-timer run with 4 laps.
        watch.records.setChronoRun(1700000000L, 18250, 4510, 9025, 13790);
        watch.records.setLapTimerRun(1700003600L, 6120, 5985, 6240, 5870);
        // Rally (issue 9): stage 1 with 3 splits (1/100 s) and a 10 s penalty, stage 2 fixed at 300 s; rally penalty 30 s.
        int rally = watch.records.addRally(30);
        watch.records.addRallyStage(rally, 1700000000L, 10, 6000, 15000, 24000);
        watch.records.addRallyStage(rally, 1700003600L, 0, 50000);
        watch.records.setRallyStageFixedTime(rally, 1, 300);
        // Reg rally (issue 10): stage mode, 4 stages: late, early, goal, not achieved.
        watch.records.setRegRally(1700000000L, false);
        watch.records.addRegRallyChild(120, 125);
        watch.records.addRegRallyChild(180, 176);
        watch.records.addRegRallyChild(150, 150);
        watch.records.addRegRallyChild(200, -1);
        // Races (issue 8): departure (Unix s), lap length (1/1000 km or mi), laps of splits (1/100 s).
        watch.records.addRace(1780300800L, 2500, false, new long[] {4500, 9120}, new long[] {4410, 8950});
        watch.records.addRace(1780387200L, 1200, true, new long[] {6230}, new long[] {3010, 6100}, new long[] {6050});
        watch.setTimeZones(2, 0, -3, 30);
        watch.putInRange();
        // Firmware server: -Dfirmware=FOLDER serves FOLDER/fw/racing/fw.json and fw.txt (README)
        String firmware = System.getProperty("firmware");
        FirmwareServer server = firmware == null ? null : new FirmwareServer(new File(firmware));
        host.launch();
        System.out.println(host.texts());
        int n = 0;
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            host.step(step);
            System.out.println(host.texts());
            n++;
        }
        System.out.println("[screen] " + host.screenshot("start-" + n));
        // Notifications and calls the watch was sent: [type] title (0 call, 1 message, 2 email, 3 event).
        for (byte[] packet : watch.receivedNotifications()) {
            System.out.println("[watch] notification [" + packet[0] + "] " + StandInWatch.notificationTitle(packet));
        }
        if (server != null) {
            server.close();
        }
    }
}
