/*
 * Checks the time rules without a UI: offsets encoded to watch bytes and read back, a watch time
 * turned into a calendar, and TimeAdapter's decisions for two zones. The adapt helper builds a
 * PhoneState at a fixed instant in GMT+01:00 with two memos, and a WatchState with both times at
 * one instant. It then returns the change flags, and when a swap is flagged it also checks that
 * time 1 of the next phone state has the second memo's type.
 */
package com.fenriro.b55.utils;

import static org.junit.Assert.assertEquals;

import com.fenriro.b55.bluetooth.ServiceReader;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.utils.timezones.AbstractStrategy;
import com.fenriro.b55.utils.timezones.PhoneState;
import com.fenriro.b55.utils.timezones.TimeAdapter;
import com.fenriro.b55.utils.timezones.TimePosition;
import com.fenriro.b55.utils.timezones.WatchState;
import com.fenriro.b55.utils.timezones.WatchTime;
import com.fenriro.b55.utils.timezones.WatchTimeMemo;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeRulesTest {

    private static final int HOUR = 3600000;

    @Test
    public void offsetsGoToTheWatchAndBackWithTheHoursSign() {
        // Time 1 is -3:30 and time 2 is +5:45.
        byte[] written = ServiceWriter.getDataForTime(-3, 30, 5, 45, 255, 255, 255, true);
        // Minutes go in quarters that carry the hour's sign. So -3:30 becomes -4 h + 2 quarters,
        // (8 << 2) | 2 = 34, and +5:45 becomes 5 h + 3 quarters, (17 << 2) | 3 = 71.
        assertEquals((-4 + 12) << 2 | 2, written[3]);
        assertEquals((5 + 12) << 2 | 3, written[4]);
        // Reading back restores the signed offsets, so -4 h + 2 quarters gives -3 and 30 again.
        Time read = ServiceReader.readTime(written);
        assertEquals(-3, read.getTime1HourOffset());
        assertEquals(30, read.getTime1MinuteOffset());
        assertEquals(45, read.getTime2MinuteOffset());

        // -3.5 h = -12600000 ms splits into hour -3 and minute 30, and the composed zone text
        // parses back to the same raw offset.
        int offset = -(3 * HOUR + HOUR / 2);
        assertEquals(-3, Utils.getHourForOffset(offset));
        assertEquals(30, Utils.getMinuteForOffset(offset));
        assertEquals(offset, TimeZone.getTimeZone(Utils.composeFormattedTimezone(offset)).getRawOffset());
    }

    @Test
    public void watchTimeNearMidnightKeepsItsInstant() {
        // The hour bytes are 23:30, time 1 is at +2 and time 2 at 0, and the next three bytes are
        // day, month and two-digit year.
        Time time = ServiceReader.readTime(new byte[] {23, 30, 0, (2 + 12) << 2, 12 << 2, 31, 12, 26, 0});
        Calendar calendar = Utils.getCalendarForWatchTime(time);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2026, Calendar.DECEMBER, 31, 23, 30, 0);
        assertEquals(utc.getTimeInMillis() / 1000, calendar.getTimeInMillis() / 1000);
        // The UTC instant is kept, while the +2 local fields roll over to day 1 at hour 1.
        assertEquals(1, calendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, calendar.get(Calendar.HOUR_OF_DAY));
    }

    private static int adapt(WatchTimeMemo memo1, WatchTimeMemo memo2, long watchMillis, int watchOffset1, int watchOffset2) {
        // The fixed instant keeps the decisions repeatable, with the phone at +1.
        Date now = new Date(1800000000000L);
        PhoneState phone = new PhoneState(TimeZone.getTimeZone("GMT+01:00"), now, memo1, memo2);
        WatchState watch = new WatchState(new WatchTime(new Date(watchMillis), watchOffset1), new WatchTime(new Date(watchMillis), watchOffset2));
        TimeAdapter adapter = new TimeAdapter(phone, watch);
        if ((adapter.getChanges() & AbstractStrategy.FLAG_SWAP) != 0) {
            assertEquals(memo2.getType(), adapter.getNextPhoneState().getWatchTimeMemo(TimePosition.TIME1).getType());
        }
        return adapter.getChanges();
    }

    @Test
    public void timeZoneDecisions() {
        long now = 1800000000000L;
        WatchTimeMemo automatic = new WatchTimeMemo(WatchTimeMemo.AUTOMATIC, HOUR);
        WatchTimeMemo tokyo = new WatchTimeMemo("Asia/Tokyo", 9 * HOUR);
        WatchTimeMemo manual = new WatchTimeMemo(WatchTimeMemo.MANUAL, -2 * HOUR);

        // Memos, watch and phone all agree, so no change is flagged.
        assertEquals(0, adapt(automatic, manual, now, HOUR, -2 * HOUR));
        // Watch time 1 at +9 matches the Tokyo memo and time 2 at +1 matches the automatic one, so
        // a swap is flagged.
        assertEquals(AbstractStrategy.FLAG_SWAP, adapt(automatic, tokyo, now, 9 * HOUR, HOUR));
        // Memo and watch at +2, the phone now at +1: the automatic zone follows the phone.
        assertEquals(AbstractStrategy.FLAG_TIME1_TZ,
                adapt(new WatchTimeMemo(WatchTimeMemo.AUTOMATIC, 2 * HOUR), manual, now, 2 * HOUR, -2 * HOUR)
                        & AbstractStrategy.FLAG_TIME1_TZ);
        // Within 7.5 minutes the watch is on time; beyond, an automatic zone goes manual.
        assertEquals(0, adapt(automatic, manual, now + 440000, HOUR, -2 * HOUR));
        // 440000 ms is under 7.5 min = 450000 ms, while 460000 ms is over it, so only the
        // downgrade flag is set.
        assertEquals(AbstractStrategy.FLAG_TIME1_DOWNGRADE, adapt(automatic, manual, now + 460000, HOUR, -2 * HOUR));
        // More than a day apart: nothing is decided.
        assertEquals(0, adapt(automatic, tokyo, now + 3L * 24 * HOUR, 5 * HOUR, 7 * HOUR));
    }
}
