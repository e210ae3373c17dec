package com.fenriro.b55.regrally;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.RegRallyChild;

import java.util.Arrays;

import org.junit.Test;

/** Reg rally totals and the configuration packets (times in ms). */
public class RegRallyRulesTest {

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
    public void stageTotalsSumTheAchievedStages() {
        RegRally rally = rally(false, 120000, 125000, 180000, 176000, 150000, 150000, 200000, -1);
        assertEquals(-4000, rally.getTotalEarlyTime());
        assertEquals(5000, rally.getTotalLateTime());
        assertEquals(1000, rally.getTotalDifferenceTime());
        assertEquals(9000, rally.getTotalAbsoluteDifferenceTime());
        assertEquals(450000, rally.getTotalTargetTime());
        assertEquals(451000, rally.getTotalMeasuredTime());
        assertEquals(3, rally.getNbAchieved());
        assertEquals(60000, rally.getConfigurationTargetTime(1));

        // An overflowed stage counts for nothing.
        RegRally overflow = rally(false, 120000, 125000, 180000, 360000000);
        assertEquals(120000, overflow.getTotalTargetTime());
        assertEquals(125000, overflow.getTotalMeasuredTime());
        assertEquals(5000, overflow.getTotalLateTime());
    }

    @Test
    public void splitTotalsAreTheLastAchievedSplit() {
        RegRally rally = rally(true, 60000, 62000, 150000, 149000, 240000, -1);
        assertEquals(150000, rally.getTotalTargetTime());
        assertEquals(149000, rally.getTotalMeasuredTime());
        assertEquals(-1000, rally.getTotalDifferenceTime());
        assertEquals(1000, rally.getTotalAbsoluteDifferenceTime());
        assertEquals(3000, rally.getTotalAbsoluteDifferenceSplitTimeCumulated());
        assertEquals(150000, rally.getConfigurationTargetTime(1));
        assertFalse(rally.isGoal());
        rally.setTotalTime(360000000);
        assertTrue(rally.isOverflow());
        assertEquals(0, rally.getTotalMeasuredTime());
    }

    @Test
    public void splitRallyWithNothingAchievedHasZeroTotals() {
        RegRally configured = rally(true, 60000, -1, 150000, -1);
        assertEquals(0, configured.getTotalTargetTime());
        assertEquals(0, configured.getTotalMeasuredTime());
        assertEquals(0, configured.getLastSplitTotalDifferenceTime());
        assertFalse(configured.isGoal());
        assertTrue(configured.isSimilarTo(rally(true, 60000, -1, 150000, -1)));
        assertEquals(0, rally(true).getTotalAbsoluteDifferenceTime());
    }

    @Test
    public void configurationPacketsHoldFourChildrenInHundredths() {
        // Stages are sent as their own lengths, bit 7 set; splits as given.
        RegRally stages = rally(false, 60000, -1, 150000, -1, 210000, -1, 300000, -1, 330000, -1);
        assertArrayEquals(new byte[] {(byte) 0x84, 0, 0, 0x0B, (byte) 0xB8, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                ServiceWriter.getDataForRegRallyConfigurationCommand(stages, 4, 8));
        byte[] first = ServiceWriter.getDataForRegRallyConfigurationCommand(stages, 0, 4);
        assertArrayEquals(new byte[] {(byte) 0x81, 0, 0, 0x23, 0x28}, Arrays.copyOfRange(first, 5, 10));
        RegRally splits = rally(true, 60000, -1, 630000, -1);
        assertArrayEquals(new byte[] {0, 0, 0, 0x17, 0x70, 1, 0, 0, (byte) 0xF6, 0x18, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                ServiceWriter.getDataForRegRallyConfigurationCommand(splits, 0, 4));
    }
}
