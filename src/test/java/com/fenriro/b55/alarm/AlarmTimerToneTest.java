/*
 * Runs the app through the Host rule against a StandInWatch: each test puts the watch in range,
 * launches the app paired to its address, taps through one screen and then checks both the bytes
 * the watch holds and the texts shown. Alarms, the countdown timer and the tone setting are each
 * written with Synchronize and then read back on a second visit, so each test covers the round
 * trip and not the write alone.
 */
package com.fenriro.b55.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.fenriro.b55.ui.TimerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Host;
import standin.StandInWatch;

/** Jobs E1-E3: alarm, countdown timer and tone, from the dashboard, against the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlarmTimerToneTest {

    @Rule
    public final Host host = new Host();
    private final StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:00:01");

    /**
     * The watch is put in range before the launch, so the paired launch can reach it and show the
     * dashboard.
     */
    private void start() {
        watch.putInRange();
        host.launchPaired(watch.getAddress());
    }

    /**
     * Looks the view up by its resource id name; the cast fails if that view is not a CheckBox.
     */
    private boolean checked(String id) {
        return ((CheckBox) host.find(id)).isChecked();
    }

    @Test
    public void alarmIsWrittenShownOnTheStripAndReadBack() {
        start();
        // "Alarm 3" sits past "Alarm 2" on the strip, so a swipe comes first; it is alarm 2 on the
        // watch, as heldAlarm(2) and its first byte show.
        host.swipe("Alarm 2");
        host.tap("Alarm 3");
        host.tap("alarm_textview_time");
        host.pick("hour", "06");
        host.pick("minute", "45");
        host.tap("Set time");
        // After these two taps the days byte reads 0x1F, Monday to Friday, so days 5 and 6 end up
        // off.
        host.tap("alarm_checkbox_day_5");
        host.tap("alarm_checkbox_day_6");
        host.tap("Buzzer");
        host.tap("Synchronize");
        host.back();
        // [id, buzzer << 6 | on << 5, hour, minute, Monday..Friday = bits 0..4]
        assertArrayEquals(new byte[] {2, 0x60, 6, 45, 0x1F}, watch.heldAlarm(2));
        assertTrue(host.texts(), host.texts().contains("Alarm 3\n06:45"));

        host.tap("Alarm 3");
        assertTrue(host.texts(), host.texts().contains("06:45") && host.texts().contains("[x] Buzzer"));
        // The read-back matches 0x1F: day 4 (bit 4) is checked and days 5 and 6 are not.
        assertTrue(checked("alarm_checkbox_day_4") && !checked("alarm_checkbox_day_5") && !checked("alarm_checkbox_day_6"));
        host.tap("Every day");
        // Every day sets all seven bits, 0x7F, and turning the switch off drops the on bit, so
        // 0x60 becomes 0x40 with the buzzer kept.
        host.tap("alarm_switchcompat_enable");
        host.tap("Synchronize");
        host.back();
        assertArrayEquals(new byte[] {2, 0x40, 6, 45, 0x7F}, watch.heldAlarm(2));
    }

    @Test
    public void timerIsReadSetAndWritten() {
        start();
        host.tap("Timer");
        // The first visit reads the timer from the watch, five minutes with Vibrate.
        assertTrue(host.texts(), host.texts().contains("00:05:00") && host.texts().contains("[x] Vibrate"));
        host.tap("timer_textview_timer");
        host.pick("hour", "01");
        host.pick("minute", "30");
        host.pick("seconds", "00");
        host.tap("Set time");
        host.tap("Both");
        host.tap("Synchronize");
        host.back();
        // Hours, minutes and seconds arrive as 1, 30 and 0; the fourth byte is 0x80 once Both is
        // chosen, cast because 0x80 is above Byte.MAX_VALUE.
        assertArrayEquals(new byte[] {1, 30, 0, (byte) 0x80}, watch.timerBytes());

        host.tap("Timer");
        assertTrue(host.texts(), host.texts().contains("01:30:00") && host.texts().contains("[x] Both"));

        // Left before the watch confirms, then back: the screen no longer waits for that answer.
        watch.setAnswerDelay(1000);
        // With a one-second answer delay, away(3000) leaves the screen before the watch answers
        // this write.
        host.tap("Vibrate");
        host.tap("Synchronize");
        host.away(3000);
        watch.setAnswerDelay(0);
        host.tap("Buzzer");
        host.tap("Synchronize");
        // The Buzzer write made after coming back reaches the watch, giving 0x40 in the fourth
        // byte.
        assertEquals(0x40, watch.timerBytes()[3]);
    }

    @Test
    public void timerMenuActiveOnTheWatchReturnsToTheSameDashboard() {
        start();
        Activity dashboard = host.top();
        host.tap("Timer");
        assertEquals(TimerActivity.class, host.top().getClass());
        watch.setActiveMenu(StandInWatch.MENU_TIMER);
        host.idle(500);
        // The watch switching to its timer menu while TimerActivity is open brings back the same
        // dashboard instance, and the connection stays up.
        assertSame(dashboard, host.top());
        assertTrue(watch.isConnected());
        assertTrue(host.texts(), host.texts().contains("Connected"));
    }

    @Test
    public void toneIsRewrittenWithTheOtherSettingsKept() {
        start();
        host.tap("Open settings");
        host.idle(500);
        host.tap("settings_textview_tone");
        // The trailing newline keeps this from also matching "[x] Push + HR".
        assertTrue(host.texts(), host.texts().contains("[x] Push\n"));
        // Only the tone changes; the first settings byte is masked with 0xFF so that it compares
        // as an unsigned value against 0xD6.
        host.tap("Push + HR");
        host.tap("Synchronize");
        host.back();
        // Tilt, display, pilot and medium light kept; tone 1 -> 2.
        assertEquals(0xD6, watch.generalSettingsBytes()[0] & 0xFF);
        assertEquals(0, watch.generalSettingsBytes()[1]);

        // Reopening the tone dialog shows the new choice read back, with Push no longer checked.
        host.tap("settings_textview_tone");
        assertTrue(host.texts(), host.texts().contains("[x] Push + HR"));
        assertFalse(host.texts().contains("[x] Push\n"));
    }
}
