/*
 * Checks the settings drawer opened from the dashboard: general settings written to the watch, the
 * mode changing the dashboard menu, the CSV separator kept on the phone, version texts and links,
 * and the screens it opens. Before each test the watch is put in range, the app is launched paired
 * and the drawer is opened, with a pause so it can settle.
 */
package com.fenriro.b55.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final Host host = new Host();
    private final StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:00:01");

    @Before
    public void openDrawer() {
        watch.putInRange();
        host.launchPaired("C0:FF:EE:00:00:01");
        host.tap("Open settings");
        host.idle(1000);
    }

    @Test
    public void watchSettingsAreWrittenAndModeChangesTheMenu() {
        // Refused while the menu is in use on the watch: the option held stays checked.
        watch.setActiveMenu(StandInWatch.MENU_GENERAL_SETTINGS);
        host.idle(500);
        host.tap("Sport");
        host.tap("button_close");
        assertTrue(((RadioButton) host.find("settings_segmentedbutton_modepilot")).isChecked());
        watch.setActiveMenu(0);
        host.idle(500);

        // The tilt bit is read first because its starting value is not set by the test, and Tilt
        // toggles it.
        boolean tilt = (watch.generalSettingsBytes()[0] & 0x80) != 0;
        host.tap("Tilt");
        // Bit 0x10 of byte 0 is set while Pilot mode is held, and Sport clears it below.
        assertEquals(0x10, watch.generalSettingsBytes()[0] & 0x10);
        host.tap("Long");
        host.tap("5 min");
        byte[] settings = watch.generalSettingsBytes();
        assertEquals(!tilt, (settings[0] & 0x80) != 0);
        // Long is expected as 2 in bits 2 and 3 of byte 0, and 5 min as bit 0x08 of byte 1.
        assertEquals(0x02, (settings[0] >> 2) & 0x03);
        assertEquals(0x08, settings[1] & 0x08);

        host.tap("Sport");
        assertEquals(0, watch.generalSettingsBytes()[0] & 0x10);
        // Sport leaves four menu tiles, against seven in the dashboard tests.
        assertEquals(4, ((ListView) host.find("dashboard_listview_menu")).getAdapter().getCount());
    }

    @Test
    public void csvSeparatorIsKeptOnThePhone() {
        host.tap("Semicolon ( ; )");
        assertFalse(host.app.getSharedPreferences("PREFS_FENRIRO", Context.MODE_PRIVATE)
                .getBoolean("PREFS_CSV_FORMAT_IS_COMMA", true));
    }

    @Test
    public void versionsAndLinksShow() {
        assertTrue(host.texts(), host.texts().contains("TI 3.30, Nordic 1.5"));
        host.tap("User manual");
        host.tap("Privacy policy");
        assertEquals("App version: 1.0.5", ((TextView) host.find("settings_textview_appversion")).getText().toString());
        // Links open as ACTION_VIEW intents recorded by host in tap order, so the manual comes
        // first and privacy second.
        assertEquals(Intent.ACTION_VIEW, host.opened.get(0).getAction());
        assertEquals("http://app.example/user_manual.pdf", host.opened.get(0).getDataString());
        assertEquals("http://app.example/privacy.html", host.opened.get(1).getDataString());
    }

    @Test
    public void synchronisationAndToneOpenTheirScreens() {
        host.tap("Hands synchronisation");
        assertEquals(SynchronizationActivity.class, host.top().getClass());
        host.back();
        host.tap("Tone");
        assertEquals(ToneActivity.class, host.top().getClass());
    }
}
