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
        // Reg rally (issue 10): stage mode, 4 stages: late, early, goal, not achieved.
        watch.records.setRegRally(1700000000L, false);
        watch.records.addRegRallyChild(120, 125);
        watch.records.addRegRallyChild(180, 176);
        watch.records.addRegRallyChild(150, 150);
        watch.records.addRegRallyChild(200, -1);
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
