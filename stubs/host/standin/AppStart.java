/*
 * The start command's entry (see README): runs the app's launcher under Robolectric, the Android
 * host, with the stand-in watch in range, then takes a user's steps from -Dsteps="step; step; ..."
 * (see Host.step), printing what the screen shows after each and saving screenshots to
 * target/screens. Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:00:01");
        // Races (issue 8): departure (Unix s), lap length (1/1000 km or mi), laps of splits (1/100 s).
        watch.records.addRace(1780300800L, 2500, false, new long[] {4500, 9120}, new long[] {4410, 8950});
        watch.records.addRace(1780387200L, 1200, true, new long[] {6230}, new long[] {3010, 6100}, new long[] {6050});
        watch.putInRange();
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
    }
}
