/*
 * Shows race records from two sources in a list and a chart fragment each: the watch over
 * Bluetooth, and the phone's Realm database. The user can switch side and view, export, save,
 * delete and open racing settings. onCreate builds the four fragments, registers a local broadcast
 * receiver and binds BluetoothService. When bindingCompleteHandler finds the service connected, it
 * turns on race notifications and writes a read command. The receiver then feeds each race into
 * the watch fragments by the position counter and, on the end marker, requests the racing
 * settings. onResume reloads both sides, and each change ends in refreshTotals so the counts and
 * submenu tints follow the lists.
 */
package com.fenriro.b55.ui.race;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.CommandNotification;
import com.fenriro.b55.entities.CommandRead;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.RacingSettings;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.entities.db.RaceDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.race.settings.RaceSettingsActivity;
import com.fenriro.b55.utils.CSVRacingUtils;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.RacingUtils;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RaceActivity extends AppCompatActivity {

    /**
     * The menu and submenu ids are only compared with currentMenu and currentSubmenu; MENU_WATCH
     * with SUBMENU_LIST is the state onCreate starts in.
     */
    private static final int SUBMENU_LIST = 0;
    private static final int SUBMENU_CHART = 1;
    private static final int MENU_WATCH = 0;
    private static final int MENU_PHONE = 1;

    private RelativeLayout watchButton, phoneButton, settingsButton;
    private ImageView chartImageView, listImageView, mailImageView;
    private TextView watchCountTextView, phoneCountTextView;

    /**
     * Each side has its own list and chart instance, so each keeps its own races; only one of the
     * four sits in R.id.container at a time.
     */
    private RaceListFragment raceWatchListFragment;
    private RaceChartFragment raceWatchChartFragment;
    private RaceListFragment racePhoneListFragment;
    private RaceChartFragment racePhoneChartFragment;

    private BluetoothServiceConnection bluetoothServiceConnection;
    private RacingSettings racingSettings;
    /**
     * Not final because loadDataFromMemory reassigns it to the list WatchService returns instead
     * of filling it in place.
     */
    private List<Race> watchRaces = new ArrayList<>();
    /**
     * Final and only changed in place (clear, add, set, remove, sort), so the list getPhoneRaces
     * hands out stays the live one.
     */
    private final List<Race> phoneRaces = new ArrayList<>();
    /**
     * Index of the next watch race in the Bluetooth stream; each single-race broadcast uses it and
     * then increments it, and the end marker resets it to 0.
     */
    private int position = 0;
    private SimpleDateFormat timeFormatter, dateFormatter;
    private MyProgressDialog progressDialog;

    // Selected menu and submenu
    private int currentMenu, currentSubmenu;

    /**
     * Public flags that set the patterns of dateFormatter and timeFormatter; the receiver
     * overwrites them from the watch's Time broadcast.
     */
    public boolean isDDMM = true;
    public boolean isAMPM = false;

    /**
     * Request code that onActivityResult matches to refresh settings after RaceSettingsActivity
     * returns.
     */
    private static final int ACTIVITY_RACING_SETTINGS = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_race);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Dialog progression
        progressDialog = new MyProgressDialog(this, R.string.general_waiting_retrieving, 30);
        // Position 0 makes the message read 01 before any race has arrived.
        updateProgressDialog(0);

        // Fragments
        // Both fragments of one side share the same arguments bundle. EXTRA_IS_WATCH is true for
        // the watch pair and false for the phone pair.
        Bundle watchArgs = new Bundle();
        watchArgs.putBoolean(Constants.EXTRA_IS_WATCH, true);
        Bundle phoneArgs = new Bundle();
        phoneArgs.putBoolean(Constants.EXTRA_IS_WATCH, false);
        // The fragments are kept in fields because loads, saves and deletes call them directly,
        // even when they are not the one on screen.
        raceWatchListFragment = RaceListFragment.newInstance();
        raceWatchListFragment.setArguments(watchArgs);
        raceWatchChartFragment = RaceChartFragment.newInstance();
        raceWatchChartFragment.setArguments(watchArgs);
        racePhoneListFragment = RaceListFragment.newInstance();
        racePhoneListFragment.setArguments(phoneArgs);
        racePhoneChartFragment = RaceChartFragment.newInstance();
        racePhoneChartFragment.setArguments(phoneArgs);

        // Components
        watchButton = (RelativeLayout) findViewById(R.id.times_button_watch);
        phoneButton = (RelativeLayout) findViewById(R.id.times_button_phone);
        watchCountTextView = (TextView) findViewById(R.id.times_button_watch_textview_total);
        phoneCountTextView = (TextView) findViewById(R.id.times_button_phone_textview_total);
        settingsButton = (RelativeLayout) findViewById(R.id.times_button_settings);
        listImageView = (ImageView) findViewById(R.id.times_submenu_imageview_list);
        chartImageView = (ImageView) findViewById(R.id.times_submenu_imageview_chart);
        mailImageView = (ImageView) findViewById(R.id.times_submenu_imageview_export);

        // The races reach only the fragments made above, so on a recreation too the watch list
        // takes the place of the fragment the fragment manager restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, raceWatchListFragment).commit();
        // The menu must be set before the submenu, since selectSubmenu reads currentMenu to decide
        // whether the icons look enabled.
        selectMenu(MENU_WATCH);
        selectSubmenu(SUBMENU_LIST);

        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonMenuBehavior(true);
            }
        });
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonMenuBehavior(false);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // racingSettings stays null until the watch answers the settings read sent after
                // the last race, so until then this click does nothing.
                if (racingSettings != null) {
                    final ImageView settingsImageView = (ImageView) settingsButton.findViewById(R.id.times_button_settings_imageview);
                    Utils.tintImageView(RaceActivity.this, settingsImageView, true, false, true);
                    // The icon is tinted as selected and set back 100 ms later as brief press
                    // feedback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.tintImageView(RaceActivity.this, settingsImageView, false, false, true);
                        }
                    }, 100);
                    Intent settingsIntent = new Intent(RaceActivity.this, RaceSettingsActivity.class);
                    settingsIntent.putExtra("EXTRA_RACING_SETTINGS", racingSettings);
                    startActivityForResult(settingsIntent, ACTIVITY_RACING_SETTINGS);
                }
            }
        });

        listImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list view opens with no count check, unlike the chart below.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, currentMenu == MENU_WATCH ? raceWatchListFragment : racePhoneListFragment).commit();
                selectSubmenu(SUBMENU_LIST);
            }
        });
        chartImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chart opens only when the current side has at least one race; with phone
                // selected and phoneRaces empty, the shown fragment stays in place.
                if (currentMenu == MENU_WATCH && watchRaces.size() > 0 || currentMenu == MENU_PHONE && phoneRaces.size() > 0) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, currentMenu == MENU_WATCH ? raceWatchChartFragment : racePhoneChartFragment).commit();
                    selectSubmenu(SUBMENU_CHART);
                }
            }
        });
        mailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exports the current side's list with the formatters as they are at click time,
                // which ACTION_TIME may have replaced; it has no count check, so the enabled tint
                // does not gate it.
                CSVRacingUtils.exportRacesCSV(RaceActivity.this, currentMenu == MENU_WATCH ? watchRaces : phoneRaces, currentMenu == MENU_WATCH, dateFormatter, timeFormatter);
            }
        });

        // Built from the defaults isAMPM false and isDDMM true; the receiver rebuilds both when
        // the watch reports its time format.
        timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);
        dateFormatter = Utils.prepareDateFormatter(isDDMM);

        // Broadcast receiver for bluetooth events
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_RACE);
        intentFilter.addAction(BluetoothService.ACTION_RACING_SETTINGS);
        intentFilter.addAction(BluetoothService.ACTION_TIME);
        intentFilter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        // Registered before bindService, so broadcasts that follow the binding handler's commands
        // already find the receiver; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, intentFilter);

        // Bluetooth service
        bluetoothServiceConnection = new BluetoothServiceConnection(this, bindingCompleteHandler);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection holds
        // bindingCompleteHandler for reporting back.
        bindService(new Intent(this, BluetoothService.class), bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both sides are rebuilt on every resume, watch first and then the database;
        // loadDataFromDB ends with refreshTotals, which also updates the watch count.
        loadDataFromMemory();
        loadDataFromDB();
        raceWatchListFragment.updateSaveAllButtonState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the watch races WatchService holds, so loadDataFromMemory in a later RaceActivity
        // starts without the races shown here.
        WatchService.getInstance(this).clearRaces();

        // Stop receiving race notification
        bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_RACE_NOTIF, false));

        // Unbind bluetooth service
        unbindService(bluetoothServiceConnection);

        // Unregister Broadcast Receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Runs whatever resultCode is, so leaving the settings screen by back also makes the
            // service broadcast the racing settings again for the receiver to pick up.
            case ACTIVITY_RACING_SETTINGS:
                // Refresh racing settings
                bluetoothServiceConnection.getBluetoothService().broadcastRacingSettings();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /*##################\
    |    LOAD DATA     |
    \##################*/

    private void loadDataFromMemory() {
        watchRaces = WatchService.getInstance(this).getRaces();
        // The fragments are emptied and then replayed in index order, each race with its index,
        // then the end notice: the same calls the Bluetooth stream makes.
        raceWatchListFragment.onAllDeleted();
        raceWatchChartFragment.onAllDeleted();
        for (int i = 0; i < watchRaces.size(); i++) {
            raceWatchListFragment.onRaceAdded(watchRaces.get(i), i);
            raceWatchChartFragment.onRaceAdded(watchRaces.get(i), i);
        }
        raceWatchListFragment.onAllRaceReceived();
        raceWatchChartFragment.onAllRaceReceived();
    }

    private void loadDataFromDB() {
        racePhoneListFragment.onAllDeleted();
        racePhoneChartFragment.onAllDeleted();
        Realm realm = DB.getInstance();
        // Sorted by departureTimestamp, so the index i given to the fragments follows departure
        // order.
        RealmResults<RaceDB> phoneRacesRealm = realm.where(RaceDB.class).findAllSorted("departureTimestamp");
        // Cleared and refilled with Race objects built from each row before realm.close below.
        phoneRaces.clear();
        for (int i = 0; i < phoneRacesRealm.size(); i++) {
            Race race = new Race(phoneRacesRealm.get(i));
            phoneRaces.add(race);
            racePhoneListFragment.onRaceAdded(race, i);
            racePhoneChartFragment.onRaceAdded(race, i);
        }
        racePhoneListFragment.onAllRaceReceived();
        racePhoneChartFragment.onAllRaceReceived();
        realm.close();
        refreshTotals();
    }

    /*##################\
    |  INTERNAL LOGIC  |
    \##################*/

    private void selectMenu(int menu) {
        // currentMenu is stored first; both buttons' selected state and icon tint derive from it,
        // so exactly one side shows as selected.
        currentMenu = menu;
        watchButton.setSelected(menu == MENU_WATCH);
        Utils.tintImageView(RaceActivity.this, (ImageView) watchButton.findViewById(R.id.times_button_watch_imageview_watch), menu == MENU_WATCH, false, true);
        phoneButton.setSelected(menu == MENU_PHONE);
        Utils.tintImageView(RaceActivity.this, (ImageView) phoneButton.findViewById(R.id.times_button_watch_imageview_phone), menu == MENU_PHONE, false, true);
    }

    private void setButtonMenuBehavior(boolean isWatch) {
        selectMenu(isWatch ? MENU_WATCH : MENU_PHONE);
        // Switching side always returns to that side's list, even when the chart was open.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, isWatch ? raceWatchListFragment : racePhoneListFragment).commit();
        selectSubmenu(SUBMENU_LIST);
    }

    private void selectSubmenu(int submenu) {
        currentSubmenu = submenu;
        // True when the current side holds at least one race; it only drives the tint, and the
        // chart click repeats the same check itself.
        boolean enabled = (currentMenu == MENU_WATCH && watchRaces.size() > 0 || currentMenu == MENU_PHONE && phoneRaces.size() > 0);
        Utils.tintImageView(RaceActivity.this, listImageView, submenu == SUBMENU_LIST, enabled, false);
        Utils.tintImageView(RaceActivity.this, chartImageView, submenu == SUBMENU_CHART, enabled, false);
        Utils.tintImageView(RaceActivity.this, mailImageView, false, enabled, false);
    }

    public List<Race> getPhoneRaces() {
        return phoneRaces;
    }

    /**
     * All watch races are written in one Realm transaction; saveRace updates phoneRaces and the
     * phone fragments per race, and phoneRaces is sorted again afterwards because new races were
     * appended at its end.
     */
    public void saveAllRaces() {
        Realm realm = DB.getInstance();
        realm.beginTransaction();
        for (Race race : watchRaces) {
            saveRace(realm, race);
        }
        realm.commitTransaction();
        realm.close();
        Collections.sort(phoneRaces);
        refreshTotals();
        // Only the watch list is told to redraw here; the phone fragments were already updated
        // race by race in saveRace.
        raceWatchListFragment.notifyDataSetChanged();
    }

    private void saveRace(Realm realm, Race race) {
        // Check to existing race in DB
        RaceDB raceDB = realm.where(RaceDB.class).equalTo("departureTimestamp", race.getDepartureTimestamp()).findFirst();
        if (raceDB != null) {
            // Keeps the name already stored for that timestamp; copyToRealmOrUpdate then replaces
            // the rest of the record with the watch's data.
            race.setName(raceDB.getName());
            realm.copyToRealmOrUpdate(new RaceDB(race));
            for (int i = 0; i < phoneRaces.size(); i++) {
                // phoneRaces entries are matched with compareTo rather than by timestamp, and
                // every entry that compares equal is replaced, not only the first.
                if (phoneRaces.get(i).compareTo(race) == 0) {
                    phoneRaces.set(i, race);
                }
            }
            racePhoneListFragment.onRaceUpdated(race);
            racePhoneChartFragment.onRaceUpdated(race);
        } else {
            // A new race gets a default name built from its departure date in the current
            // dateFormatter, so the watch's date format shapes the stored name.
            race.setName(String.format(getString(R.string.race_export_default_name), dateFormatter.format(new Date(race.getDepartureTimestamp()))));
            realm.copyToRealm(new RaceDB(race));
            phoneRaces.add(race);
            racePhoneListFragment.onRaceSaved(race);
            racePhoneChartFragment.onRaceSaved(race);
        }
    }

    /**
     * isWatch picks the side, and the race is found with equals in that side's list.
     */
    public void deleteRace(int position, boolean isWatch, Race race) {
        if (isWatch) {
            for (int i = 0; i < watchRaces.size(); i++) {
                if (watchRaces.get(i).equals(race)) {
                    // The command carries i, the race's index in watchRaces, while
                    // WatchService.deleteRace below receives the position argument.
                    byte[] data = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_RACE_DELETE, i);
                    bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));
                    raceWatchListFragment.onRaceDeleted(race);
                    raceWatchChartFragment.onRaceDeleted(race);
                    break;
                }
            }
            WatchService.getInstance(this).deleteRace(position);
        } else {
            for (int i = 0; i < phoneRaces.size(); i++) {
                if (phoneRaces.get(i).equals(race)) {
                    // The race leaves the list and, in its own transaction, the database row with
                    // its departureTimestamp; the break limits this to the first equal race.
                    phoneRaces.remove(i);
                    Realm realm = DB.getInstance();
                    realm.beginTransaction();
                    RacingUtils.deleteRace(realm.where(RaceDB.class).equalTo("departureTimestamp", race.getDepartureTimestamp()).findFirst());
                    realm.commitTransaction();
                    realm.close();
                    racePhoneListFragment.onRaceDeleted(race);
                    racePhoneChartFragment.onRaceDeleted(race);
                    break;
                }
            }
        }
        // Runs even when no race matched, so the counts and submenu tint are refreshed on every
        // call.
        refreshTotals();
    }

    public void deleteAllRaces(boolean isWatch) {
        if (isWatch) {
            // Uses the same 255 argument as the read command in bindingCompleteHandler.
            byte[] data = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_RACE_DELETE, 255);
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));
            raceWatchListFragment.onAllDeleted();
            raceWatchChartFragment.onAllDeleted();
            WatchService.getInstance(this).clearRaces();
        } else {
            Realm realm = DB.getInstance();
            realm.beginTransaction();
            // Every RaceDB row goes through RacingUtils.deleteRace inside a single transaction.
            for (RaceDB raceDB : realm.where(RaceDB.class).findAll()) {
                RacingUtils.deleteRace(raceDB);
            }
            realm.commitTransaction();
            realm.close();
            phoneRaces.clear();
            racePhoneListFragment.onAllDeleted();
            racePhoneChartFragment.onAllDeleted();
        }
        refreshTotals();
    }

    /**
     * Also re-runs selectSubmenu with the current submenu, so a side going from zero races to one,
     * or back, changes the icon tint.
     */
    private void refreshTotals() {
        watchCountTextView.setText(String.valueOf(watchRaces.size()));
        phoneCountTextView.setText(String.valueOf(phoneRaces.size()));
        selectSubmenu(currentSubmenu);
    }

    private void updateProgressDialog(int position) {
        // Shows position + 1 padded to two digits: 0 gives 01, 8 gives 09, and 99 gives 100, since
        // %02d only sets a minimum width.
        progressDialog.setMessage(String.format(getString(R.string.race_waiting_retrieving), String.format("%02d", (position + 1))));
    }

    /*===========\
    | DELEGATES |
    \===========*/

    private final Handler bindingCompleteHandler = new Handler(new Handler.Callback() {
        // The watch is queried only when the activity is not finishing and the service reports a
        // connection; otherwise the watch list enters disconnect mode and no progress dialog
        // appears.
        @Override
        public boolean handleMessage(Message msg) {
            if (!isFinishing() && bluetoothServiceConnection.getBluetoothService().isStatusConnected()) {
                progressDialog.show();
                // Start receiving race notification
                bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_RACE_NOTIF, true));
                // Send command to retrieve all races
                byte[] data = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_RACE_READ, 255);
                bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));
            } else {
                raceWatchListFragment.setDisconnectMode();
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing for
            // a plain Handler.
            return false;
        }
    });

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothService.ACTION_RACE)) {
                // The race extra is only checked for null; the race handed to the fragments is
                // read from watchRaces at position.
                Race race = (Race) intent.getSerializableExtra(BluetoothService.EXTRA_RACE);
                boolean isLast = intent.getBooleanExtra(BluetoothService.EXTRA_RACE_END, false);
                // The end flag is tested first, so a broadcast that carries both the flag and a
                // race counts only as the end.
                if (isLast) {
                    Timber.e("RACE END");
                    // End of all races broadcast
                    position = 0;
                    progressDialog.dismiss();
                    raceWatchListFragment.onAllRaceReceived();
                    raceWatchChartFragment.onAllRaceReceived();
                    // Settings are read only after the last race; once the reply arrives as
                    // ACTION_RACING_SETTINGS, the settings button starts working.
                    bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandRead(CharFenriroExtended.FENRIRO_RACING_SETTINGS));
                } else if (race != null) {
                    // Individual race broadcast
                    updateProgressDialog(position + 1);
                    raceWatchListFragment.onRaceAdded(watchRaces.get(position), position);
                    raceWatchChartFragment.onRaceAdded(watchRaces.get(position), position);
                    refreshTotals();
                    // Incremented last so the next broadcast takes the following index; after
                    // three races position is 3 and the dialog reads 04.
                    position++;
                }
            } else if (intent.getAction().equals(BluetoothService.ACTION_RACING_SETTINGS)) {
                racingSettings = (RacingSettings) intent.getSerializableExtra(BluetoothService.EXTRA_RACINGSETTINGS);
            } else if (intent.getAction().equals(BluetoothService.ACTION_TIME)) {
                Time time = (Time) intent.getSerializableExtra(BluetoothService.EXTRA_TIME);
                if (time != null) {
                    // Each format is compared with its constant and its formatter rebuilt; later
                    // CSV exports and default race names use the new formatters.
                    isAMPM = time.getDisplayFormatHour() == Constants.FORMATHOUR_AMPM;
                    timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);
                    isDDMM = time.getDisplayFormatDate() == Constants.FORMATDATE_DDMM;
                    dateFormatter = Utils.prepareDateFormatter(isDDMM);
                }
            } else if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) {
                ActiveMenu activeMenu = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);
                // If the watch reports its race mode as active, the dialog closes, the watch races
                // are cleared and the dashboard opens with FLAG_ACTIVITY_CLEAR_TOP, which finishes
                // activities above an existing dashboard in the task.
                if (activeMenu.isRaceActive()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    WatchService.getInstance(RaceActivity.this).clearRaces();
                    Intent dashboardIntent = new Intent(RaceActivity.this, DashboardActivity.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(dashboardIntent);
                }
            }
        }
    };
}
