/*
 * Turns a dashboard click position into the matching screen launch. Unless the check is bypassed,
 * redirect first asks getSavedQuantityForPosition how many records are stored for that entry; a
 * count of zero or less shows a connection error and asks the dashboard's service connection to
 * reconnect instead. Both methods add 3 to positions above 1 when isWatch is false, so the two
 * layouts share one switch of positions 0 to 6. Each launch is refused with an error message while
 * ActiveMenu flags that menu as active.
 */
package com.fenriro.b55.utils;

import android.content.Context;
import android.content.Intent;

import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.NotificationSettings;
import com.fenriro.b55.entities.RunDB;
import com.fenriro.b55.entities.db.RaceDB;
import com.fenriro.b55.entities.db.RallyDB;
import com.fenriro.b55.entities.db.RegRallyDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.NotificationSettingsActivity;
import com.fenriro.b55.ui.TimerActivity;
import com.fenriro.b55.ui.chronos.ChronoActivity;
import com.fenriro.b55.ui.race.RaceActivity;
import com.fenriro.b55.ui.rally.RallyActivity;
import com.fenriro.b55.ui.regrally.RegRallyActivity;

import io.realm.Realm;

public class DashboardRedirection {

    /**
     * clickPosition is the raw grid index. bypassQuantityCheck skips both the stored-count test
     * and the reset of the menu flags.
     */
    public static void redirect(int clickPosition, Context context, ActiveMenu activeMenu, boolean isWatch, NotificationSettings notificationSettings, boolean bypassQuantityCheck) {
        if (!bypassQuantityCheck) {
            int quantity = getSavedQuantityForPosition(clickPosition, isWatch);
            // The method returns 0 when nothing is saved and -1 for the timer and
            // notification-settings positions, which have no stored records, so those screens only
            // open when the bypass flag is set.
            if (quantity <= 0) {
                handleNotConnectedWatch(context);
                return;
            }

            // Only the checked path resets the menu flags. With the bypass, a flag that is already
            // set still blocks its screen in the switch below.
            activeMenu.disableAllActiveMenu();
        }

        // Example: with isWatch false, position 2 becomes 5 (timer) and position 3 becomes 6
        // (notification settings), so cases 2 to 4 for rally, race and RegRally are reached only
        // when isWatch is true.
        if (clickPosition > 1 && !isWatch) {
            clickPosition += 3;
        }

        switch (clickPosition) {
            case 0:
                if (!activeMenu.isChronoAddActive()) {
                    Intent chronoAddIntent = new Intent(context, ChronoActivity.class);
                    chronoAddIntent.putExtra(Constants.EXTRA_CHRONO_IS_LAPTIMER, false);
                    context.startActivity(chronoAddIntent);
                } else {
                    Utils.displayActiveMenuErrorMessage(context);
                }
                break;
            case 1:
                if (!activeMenu.isLapTimerActive()) {
                    Intent chronoLapIntent = new Intent(context, ChronoActivity.class);
                    chronoLapIntent.putExtra(Constants.EXTRA_CHRONO_IS_LAPTIMER, true);
                    context.startActivity(chronoLapIntent);
                } else {
                    Utils.displayActiveMenuErrorMessage(context);
                }
                break;
            case 2:
                if (!activeMenu.isRallyActive()) {
                    context.startActivity(new Intent(context, RallyActivity.class));
                } else {
                    Utils.displayActiveMenuErrorMessage(context);
                }
                break;
            case 3:
                if (!activeMenu.isRaceActive()) {
                    context.startActivity(new Intent(context, RaceActivity.class));
                } else {
                    Utils.displayActiveMenuErrorMessage(context);
                }
                break;
            case 4:
                if (!activeMenu.isRegRallyActive()) {
                    context.startActivity(new Intent(context, RegRallyActivity.class));
                } else {
                    Utils.displayActiveMenuErrorMessage(context);
                }
                break;
            case 5:
                if (!activeMenu.isTimerActive()) {
                    context.startActivity(new Intent(context, TimerActivity.class));
                } else {
                    Utils.displayActiveMenuErrorMessage(context);
                }
                break;
            case 6:
                if (!activeMenu.isNotificationSettingsActive()) {
                    Intent settingsIntent = new Intent(context, NotificationSettingsActivity.class);
                    // putExtra only accepts this object because NotificationSettings is Parcelable
                    // or Serializable; the settings screen reads it back under the same key.
                    settingsIntent.putExtra(Constants.EXTRA_NOTIFICATIONSETTINGS, notificationSettings);
                    context.startActivity(settingsIntent);
                } else {
                    Utils.displayActiveMenuErrorMessage(context);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the same +3 remap as redirect, so that a position counts the records of the entry it
     * opens.
     */
    public static int getSavedQuantityForPosition(int clickPosition, boolean isWatch) {
        if (clickPosition > 1 && !isWatch) {
            clickPosition += 3;
        }
        long quantity = 0;

        // Positions 5 and above have no stored type, so -1 is returned before any Realm instance
        // is opened.
        if (clickPosition > 4) {
            return -1;
        }

        Realm realm = DB.getInstance();
        switch (clickPosition) {
            case 0:
                // Chrono-add and lap-timer runs share RunDB and are told apart by the isLapTimer
                // field.
                quantity = realm.where(RunDB.class).equalTo("isLapTimer", false).count();
                break;
            case 1:
                quantity = realm.where(RunDB.class).equalTo("isLapTimer", true).count();
                break;
            case 2:
                quantity = realm.where(RallyDB.class).count();
                break;
            case 3:
                quantity = realm.where(RaceDB.class).count();
                break;
            case 4:
                quantity = realm.where(RegRallyDB.class).count();
                break;
            default:
                break;
        }
        realm.close();
        // Realm counts are long; the cast to int keeps the low 32 bits.
        return (int) quantity;
    }

    /**
     * Casts context to DashboardActivity, so callers on the checked path must pass that activity;
     * any other Context type throws ClassCastException.
     */
    private static void handleNotConnectedWatch(Context context) {
        Utils.displayConnectionErrorMessage(context);
        ((DashboardActivity) context).mBtServiceConnection.startConnection();
    }
}
