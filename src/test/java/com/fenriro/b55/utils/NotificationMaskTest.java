package com.fenriro.b55.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fenriro.b55.entities.NotificationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationMaskTest {

    @Test
    public void everyAlertButNoneKeepsItsTypeAndSwitchedOffKeepsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0b1110, Utils.saveNotificationPreference(context, new NotificationSettings(true, 3, 0, 1, 2)));
        assertEquals(0b1110, context.getSharedPreferences("PREFS_FENRIRO", Context.MODE_PRIVATE)
                .getInt("PREFS_NOTIFICATIONS_SETTINGS", -1));
        assertEquals(0, Utils.saveNotificationPreference(context, new NotificationSettings(false, 0, 1, 2, 0)));
        assertEquals(0, context.getSharedPreferences("PREFS_FENRIRO", Context.MODE_PRIVATE)
                .getInt("PREFS_NOTIFICATIONS_SETTINGS", -1));
    }
}
