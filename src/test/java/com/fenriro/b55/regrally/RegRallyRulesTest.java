/*
 * Checks how RegRally is expected to derive its totals from its RegRallyChild stages. The rally
 * helper builds each case, and the asserts read the totals back. An overflowed time and any stage
 * that was not achieved add nothing to the totals.
 */
package com.fenriro.b55.regrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.RegRallyChild;

import org.junit.Test;

/** Reg rally totals (times in ms). */
public class RegRallyRulesTest {

    /**
     * Takes (target, measured) pairs in ms. A negative measured time marks the stage as not
     * achieved, and a stage is a goal only when measured equals target.
     */
    private static RegRally rally(boolean split, long... targetMeasured) {
        RegRally rally = new RegRally();
        rally.setSplit(split);
        for (int i = 0; i < targetMeasured.length; i += 2) {
            RegRallyChild child = new RegRallyChild();
            child.setTargetTime(targetMeasured[i]);
            child.setMeasuredTime(targetMeasured[i + 1]);
            child.setAchieved(targetMeasured[i + 1] >= 0);
            child.setGoal(targetMeasured[i] == targetMeasured[i + 1]);
            rally.addChild(child);
        }
        return rally;
    }

    @Test
    public void overflowedTimesCountForNothing() {
        // The second stage's 360000000 ms (100 h) is expected to be dropped along with its target.
        // The totals then cover stage one only, which is 125000 - 120000 = 5000 ms late.
        RegRally stages = rally(false, 120000, 125000, 180000, 360000000);
        assertEquals(120000, stages.getTotalTargetTime());
        assertEquals(125000, stages.getTotalMeasuredTime());
        assertEquals(5000, stages.getTotalLateTime());

        // Setting the overall total to 360000000 is expected to flag overflow and zero the
        // measured total, even though two splits were achieved.
        RegRally splits = rally(true, 60000, 62000, 150000, 149000, 240000, -1);
        splits.setTotalTime(360000000);
        assertTrue(splits.isOverflow());
        assertEquals(0, splits.getTotalMeasuredTime());
    }

    @Test
    public void splitRallyWithNothingAchievedHasZeroTotals() {
        RegRally configured = rally(true, 60000, -1, 150000, -1);
        assertEquals(0, configured.getTotalTargetTime());
        assertEquals(0, configured.getTotalMeasuredTime());
        assertEquals(0, configured.getLastSplitTotalDifferenceTime());
        assertFalse(configured.isGoal());
        assertTrue(configured.isSimilarTo(rally(true, 60000, -1, 150000, -1)));
        // With no pairs given, the rally has no children, and its absolute difference total is
        // expected to be 0.
        assertEquals(0, rally(true).getTotalAbsoluteDifferenceTime());
    }
}
