package com.fenriro.b55.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenriro.b55.entities.Alarm;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.entities.Timer;

import org.junit.Test;

/** The byte formats the time, date, alarm and timer screens write and read (ServiceWriter / ServiceReader). */
public class TimeAlarmTimerBytesTest {

    @Test
    public void zoneOffsetsAreEncodedInQuarterHoursAndReadBack() {
        int[][] zones = {{-3, 30}, {5, 45}, {-12, 0}, {14, 0}, {-9, 15}, {0, 0}};
        // Negative zones with minutes are sent as the lower hour plus positive quarters.
        int[] bytes = {(-4 + 12) << 2 | 2, (5 + 12) << 2 | 3, 0, 26 << 2, (-10 + 12) << 2 | 3, 12 << 2};
        for (int i = 0; i < zones.length; i++) {
            int[] other = zones[(i + 1) % zones.length];
            byte[] data = ServiceWriter.getDataForTime(zones[i][0], zones[i][1], other[0], other[1], 1, 0, 1, false);
            assertEquals(bytes[i], data[3] & 0xFF);
            Time time = ServiceReader.readTime(data);
            assertArrayEquals(zones[i], new int[] {time.getTime1HourOffset(), time.getTime1MinuteOffset()});
            assertArrayEquals(other, new int[] {time.getTime2HourOffset(), time.getTime2MinuteOffset()});
            assertEquals(1, time.getWeekSetting());
            assertEquals(0, time.getDisplayFormatHour());
            assertEquals(1, time.getDisplayFormatDate());
        }
    }

    @Test
    public void dateOverloadWritesTheDateAndFormatsOnly() {
        byte[] data = ServiceWriter.getDataForTime(17, 12, 26, 3, 1, 0);
        assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, 17, 12, 26, (byte) (3 << 6 | 1 << 5)}, data);
        Time time = ServiceReader.readTime(data);
        assertEquals(17, time.getDay());
        assertEquals(12, time.getMonth());
        assertEquals(26, time.getYear());
        assertEquals(3, time.getWeekSetting());
        assertEquals(1, time.getDisplayFormatHour());
        assertEquals(0, time.getDisplayFormatDate());
    }

    @Test
    public void alarmAndTimerRecords() {
        assertArrayEquals(new byte[] {2, 6, (byte) (3 << 6), 23, 59, 0x41},
                ServiceWriter.getDataForAlarmWrite(6, 3, 0, 23, 59, 0x41));
        Alarm alarm = ServiceReader.readAlarm(new byte[] {6, (byte) (3 << 6 | 1 << 5), 23, 59, 0x41});
        assertArrayEquals(new int[] {6, 3, 1, 23, 59, 0x41}, new int[] {alarm.getAlarmId(), alarm.getAlarmType(),
                alarm.getAlarmState(), alarm.getAlarmHour(), alarm.getAlarmMinute(), alarm.getAlarmDayOfWeek()});
        assertArrayEquals(new byte[] {1, -1, -1, -1, -1, -1}, ServiceWriter.getDataForReadAlarm(255));

        assertArrayEquals(new byte[] {99, 59, 59, (byte) 0x80}, ServiceWriter.getDataForTimer(99, 59, 59, 2));
        Timer timer = ServiceReader.readTimer(new byte[] {99, 59, 59, 0x40});
        assertArrayEquals(new int[] {99, 59, 59, 1}, new int[] {timer.getHour(), timer.getMinute(), timer.getSecond(), timer.getAlarmType()});
    }
}
