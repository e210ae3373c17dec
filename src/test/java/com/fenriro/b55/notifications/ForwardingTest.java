/*
 * Robolectric tests of notification forwarding: each test grants notification access, pairs a
 * StandInWatch whose notification settings act as the mask, posts notifications or rings calls
 * through host, lets time pass with host.idle, then compares the packets the watch received.
 * received turns each packet into its first byte and its title, so one string comparison checks
 * order, type and content together. The first test also takes the set of live threads named
 * FENRIRO_NOTIF_THREAD before and after, so a timer thread the test leaves running makes it fail.
 */
package com.fenriro.b55.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.Host;
import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {

    /**
     * Each test gets its own Host through this JUnit rule, and the static helpers take it as a
     * parameter.
     */
    @Rule
    public final Host host = new Host();

    /** A returning user whose watch holds these settings (the dashboard saves them as the mask). */
    private static StandInWatch paired(Host host, String address, int call, int message, int email, int calendar) {
        // Settings and range are set on the watch before launchPaired so they are in place when
        // the app connects; the four ints follow the enabled flag in the order call, message,
        // email, calendar.
        StandInWatch watch = new StandInWatch("B55", address);
        watch.setNotificationSettings(true, call, message, email, calendar);
        watch.putInRange();
        host.launchPaired(address);
        return watch;
    }

    private static List<String> received(StandInWatch watch) {
        List<String> out = new ArrayList<>();
        for (byte[] packet : watch.receivedNotifications()) {
            // String concatenation prints the first byte as a signed decimal, so a packet of type
            // byte 1 with an empty title appears as "1 " in the expected lists.
            out.add(packet[0] + " " + StandInWatch.notificationTitle(packet));
        }
        return out;
    }

    /** The notification service's timer threads still running a second on. */
    private static Set<Thread> timerThreads() throws InterruptedException {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FENRIRO_NOTIF_THREAD")) {
                // join(1000) waits up to one second for each matching thread, so only threads
                // still alive after that wait are counted.
                thread.join(1000);
                if (thread.isAlive()) {
                    threads.add(thread);
                }
            }
        }
        return threads;
    }

    @Test
    public void postedMessagesGoToTheWatchAndEmailOutsideTheMaskDoesNot() throws Exception {
        // The snapshot comes before any setup, and sets are compared, so threads already running
        // are allowed and only a new timer thread this test leaves alive fails it.
        Set<Thread> threads = timerThreads();
        host.allowNotificationAccess();
        StandInWatch watch = paired(host, "C0:FF:EE:00:06:01", 1, 0, 3, 3);
        // Two posts from the same package a second apart are expected as two packets, while the
        // email between them, outside the mask, yields none.
        host.post("com.android.mms", "msg", "Anna");
        host.post("com.google.android.gm", "email", "Boss");
        host.idle(1000);
        host.post("com.android.mms", "msg", "Anna");
        host.idle(6000);
        assertEquals("[1 , 1 ]", received(watch).toString());
        // The connection's 20 s timer ends its thread.
        host.idle(14000);
        // The idles add up to 1000 + 6000 + 14000 = 21000 ms, past the 20 s timer.
        assertEquals(threads, timerThreads());
    }

    @Test
    public void categoryOrElsePackageSortsNotificationsIntoTypes() {
        host.allowNotificationAccess();
        StandInWatch watch = paired(host, "C0:FF:EE:00:06:02", 0, 0, 0, 0);
        String[][] posts = {
                {"com.whatsapp", "call", "Zoe"}, {"com.skype.raider", "call", "Max"},
                {"org.example.chat", "msg", "Hi"}, {"org.example.mail", "email", "Re"},
                {"org.example.agenda", "event", "Meet"}, {"org.example.game", "promo", "Win"},
                {"com.google.android.gm", "-", "Re"}, {"com.android.mms", "-", "Hi"},
                {"com.google.android.calendar", "-", "Meet"}, {"org.example.game", "-", "Win"}};
        for (String[] post : posts) {
            host.post(post[0], post[1], post[2]);
        }
        host.idle(6000);
        // Ten posts yield seven packets, so three of them are not forwarded, and only the first
        // entry, a call, carries a title.
        assertEquals("[0 Zoe, 1 , 2 , 3 , 2 , 1 , 3 ]", received(watch).toString());
    }

    @Test
    public void ringingCallGoesToTheWatchWithTheCallerNameOrNumber() {
        host.allowNotificationAccess();
        // Phone state, contacts and call-log permissions are granted before pairing so the ring
        // can be matched to a contact.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG);
        StandInWatch watch = paired(host, "C0:FF:EE:00:06:03", 0, 3, 3, 3);
        // The stored name is 24 characters long and the packet title keeps only its first 19.
        host.addContact("Anne-Charlotte Delacroix", "+33611111111");
        host.ring("+33611111111");
        host.idle(1000);
        // A ring within 5 s of a call is the same call unless a notification came in between (the app
        // reads real time, which host.idle does not move): an email, not forwarded, comes first.
        host.post("com.google.android.gm", "email", "Boss");
        host.ring("+33622222222");
        host.idle(1000);
        host.post("com.google.android.gm", "email", "Boss");
        host.ring(null);
        host.idle(6000);
        // A number with no matching contact is sent as it is, and a null number becomes the text
        // Unknown caller.
        assertEquals("[0 Anne-Charlotte Dela, 0 +33622222222, 0 Unknown caller]", received(watch).toString());
    }
}
