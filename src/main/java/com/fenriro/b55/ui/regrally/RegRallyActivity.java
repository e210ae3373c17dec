/*
 * Shows regularity-rally records from two sources, the watch and the phone. Watch records arrive
 * one by one as local broadcasts from the bound BluetoothService and are cached in WatchService;
 * phone records are read from the Realm database. The activity keeps one list per source and a
 * list fragment and a chart fragment for each. currentMenu and currentSubmenu decide which
 * fragment sits in the container. onCreate registers the receiver and binds the service, the bind
 * handler asks the watch for its records, onResume reloads both lists, and the fragments call back
 * into the public save and delete methods.
 */
package com.fenriro.b55.ui.regrally;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.fenriro.b55.entities.RacingSettings;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.entities.db.RegRallyDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.dialogs.RacingMultiDialogFragment;
import com.fenriro.b55.ui.regrally.settings.RegRallySettingsActivity;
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

/**
 * Also receives the choice made in the multi-choice racing dialog through onButtonClicked and
 * onDialogCanceled.
 */
public class RegRallyActivity extends AppCompatActivity implements RacingMultiDialogFragment.OnFragmentInteractionListener {

    /**
     * Request code passed to startActivityForResult for the settings screen and matched again in
     * onActivityResult.
     */
    private static final int ACTIVITY_RACING_SETTINGS = 1001;
    /**
     * Values held in currentMenu: which source, watch or phone, is being shown.
     */
    private static final int MENU_WATCH = 0, MENU_PHONE = 1;
    /**
     * Values held in currentSubmenu: whether the list or the chart of the current source is shown.
     */
    private static final int SUBMENU_LIST = 0, SUBMENU_CHART = 1;

    private RelativeLayout watchButton, phoneButton, settingsButton;
    private TextView watchCountTextView, phoneCountTextView;
    private ImageView listImageView, chartImageView, mailImageView;

    /**
     * Written only by selectMenu and selectSubmenu, and read by the click listeners to pick which
     * of the four fragments to show.
     */
    private int currentMenu, currentSubmenu;

    private RegRallyListFragment regRallyWatchListFragment, regRallyPhoneListFragment;
    private RegRallyChartFragment regRallyWatchChartFragment, regRallyPhoneChartFragment;

    /**
     * Not final because loadDataFromMemory replaces it with the list WatchService returns; the
     * phone list below is final and is refilled in place instead.
     */
    private List<RegRally> watchRegRallies = new ArrayList<>();
    private final List<RegRally> phoneRegRallies = new ArrayList<>();

    /**
     * Defaults used until an ACTION_TIME broadcast replaces them; both formatters are always
     * rebuilt from these flags.
     */
    public boolean isDDMM = true, isAMPM = false;
    private SimpleDateFormat dateFormatter, timeFormatter;

    private RacingSettings racingSettings;

    /**
     * Index of the next watch record in the current transfer. It is 0 at the start, which also
     * clears the old list, and it is reset to 0 by the end marker.
     */
    private int position;

    private MyProgressDialog progressDialog;
    private BluetoothServiceConnection bluetoothServiceConnection;

    /**
     * Handed to BluetoothServiceConnection in onCreate and run once binding completes; it returns
     * false so the message is not marked as consumed.
     */
    private final Handler bindingCompleteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // When connected, it shows the progress dialog, enables notifications on the reg-rally
            // characteristic and then writes the read command; the records come back through
            // bluetoothBroadcastReceiver.
            if (!isFinishing() && bluetoothServiceConnection.getBluetoothService().isStatusConnected()) {
                progressDialog.show();
                bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_REGRALLY_NOTIF, true));
                byte[] data = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_REGRALLY_READ, 0xFF);
                bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));
            } else {
                // Finishing or not connected: no request is sent, and only the watch list fragment
                // is switched to its disconnected state.
                regRallyWatchListFragment.setDisconnectMode();
            }
            return false;
        }
    });

    /**
     * Registered in onCreate and unregistered in onDestroy. The filter limits it to the four
     * actions tested below.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothService.ACTION_REGRALLY)) {
                RegRally regRally = (RegRally) intent.getSerializableExtra(BluetoothService.EXTRA_REGRALLY);
                // The end flag is checked before the record, so an intent that carries the flag
                // ends the transfer even if it also carries a record.
                if (intent.getBooleanExtra(BluetoothService.EXTRA_REGRALLY_END, false)) {
                    Timber.e("REGRALLY END");
                    // Resetting to 0 makes the next transfer clear the list on its first record.
                    // The closing settings read comes back as ACTION_RACING_SETTINGS, which lets
                    // the settings button work.
                    position = 0;
                    progressDialog.dismiss();
                    regRallyWatchListFragment.onAllRegRallyReceived();
                    regRallyWatchChartFragment.onAllRegRallyReceived();
                    bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandRead(CharFenriroExtended.FENRIRO_RACING_SETTINGS));
                } else if (regRally != null) {
                    // Displays position + 2, since updateProgressDialog adds one more: for the
                    // first record, position 0 passes 1 and the dialog shows "02".
                    updateProgressDialog(position+1);
                    // Clearing only when the first record arrives lets a repeated transfer replace
                    // the list instead of appending to it.
                    if (position == 0) {
                        watchRegRallies.clear();
                    }
                    // The index given to the fragments is the record's index in watchRegRallies.
                    watchRegRallies.add(regRally);
                    regRallyWatchListFragment.onRegRallyAdded(regRally, position);
                    regRallyWatchChartFragment.onRegRallyAdded(regRally, position);
                    refreshTotals();
                    position++;
                }
            } else if (intent.getAction().equals(BluetoothService.ACTION_RACING_SETTINGS)) {
                // Until this arrives the field is null, and the settings button ignores clicks.
                racingSettings = (RacingSettings) intent.getSerializableExtra(BluetoothService.EXTRA_RACINGSETTINGS);
            } else if (intent.getAction().equals(BluetoothService.ACTION_TIME)) {
                Time time = (Time) intent.getSerializableExtra(BluetoothService.EXTRA_TIME);
                if(time != null) {
                    // A display-format value of 0 means AM/PM for the hour and day-month for the
                    // date; the formatters are rebuilt so later exports and new names follow the
                    // watch.
                    isAMPM = time.getDisplayFormatHour() == 0;
                    timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);
                    isDDMM = time.getDisplayFormatDate() == 0;
                    dateFormatter = Utils.prepareDateFormatter(isDDMM);
                }
            } else if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) {
                ActiveMenu activeMenu = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);
                // If the watch reports reg rally as its active menu, the cached records are
                // dropped and the dashboard is brought back with CLEAR_TOP, which removes the
                // activities stacked above it.
                if (activeMenu.isRegRallyActive()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    WatchService.getInstance(RegRallyActivity.this).clearRegRallies();
                    Intent dashboardIntent = new Intent(RegRallyActivity.this, DashboardActivity.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(dashboardIntent);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regrally);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // updateProgressDialog(0) sets the first message, which shows "01".
        progressDialog = new MyProgressDialog(RegRallyActivity.this, R.string.general_waiting_retrieving, 30);
        updateProgressDialog(0);

        regRallyWatchListFragment = new RegRallyListFragment();

        // EXTRA_IS_WATCH tells each fragment which source it shows; the list and chart fragments
        // of the same source share one Bundle instance.
        Bundle bundleFragmentWatch = new Bundle();
        bundleFragmentWatch.putBoolean(Constants.EXTRA_IS_WATCH, true);
        Bundle bundleFragmentPhone = new Bundle();
        bundleFragmentPhone.putBoolean(Constants.EXTRA_IS_WATCH, false);

        regRallyWatchListFragment = RegRallyListFragment.newInstance();
        regRallyWatchListFragment.setArguments(bundleFragmentWatch);

        regRallyWatchChartFragment = RegRallyChartFragment.newInstance();
        regRallyWatchChartFragment.setArguments(bundleFragmentWatch);

        regRallyPhoneListFragment = RegRallyListFragment.newInstance();
        regRallyPhoneListFragment.setArguments(bundleFragmentPhone);

        regRallyPhoneChartFragment = RegRallyChartFragment.newInstance();
        regRallyPhoneChartFragment.setArguments(bundleFragmentPhone);

        watchButton = (RelativeLayout) findViewById(R.id.times_button_watch);
        phoneButton = (RelativeLayout) findViewById(R.id.times_button_phone);
        watchCountTextView = (TextView) findViewById(R.id.times_button_watch_textview_total);
        phoneCountTextView = (TextView) findViewById(R.id.times_button_phone_textview_total);
        settingsButton = (RelativeLayout) findViewById(R.id.times_button_settings);

        listImageView = (ImageView) findViewById(R.id.times_submenu_imageview_list);
        chartImageView = (ImageView) findViewById(R.id.times_submenu_imageview_chart);
        mailImageView = (ImageView) findViewById(R.id.times_submenu_imageview_export);

        // -- INITIALIZATION --
        if (savedInstanceState == null) {
            // First launch shows the watch list, and the menus are set to match.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, regRallyWatchListFragment).commit();

            selectMenu(MENU_WATCH);
            selectSubmenu(SUBMENU_LIST);
        } else {
            // Recreated: the restored fragment takes the place of the new one of its source and
            // kind, so updates reach it; the menus follow it.
            Fragment shownFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            // The restored fragment's arguments still hold EXTRA_IS_WATCH, so its source can be
            // read back from them.
            boolean isWatchFragment = shownFragment.getArguments().getBoolean(Constants.EXTRA_IS_WATCH);
            if (shownFragment instanceof RegRallyListFragment && isWatchFragment) {
                regRallyWatchListFragment = (RegRallyListFragment) shownFragment;
            } else if (shownFragment instanceof RegRallyListFragment) {
                regRallyPhoneListFragment = (RegRallyListFragment) shownFragment;
            } else if (isWatchFragment) {
                regRallyWatchChartFragment = (RegRallyChartFragment) shownFragment;
            } else {
                regRallyPhoneChartFragment = (RegRallyChartFragment) shownFragment;
            }
            selectMenu(isWatchFragment ? MENU_WATCH : MENU_PHONE);
            selectSubmenu(shownFragment instanceof RegRallyListFragment ? SUBMENU_LIST : SUBMENU_CHART);
        }

        // Both source buttons go through setButtonMenuBehavior, which always shows the list view
        // of the chosen source.
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtonMenuBehavior(true);
            }
        });

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtonMenuBehavior(false);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is tinted as pressed, then reset after 100 ms by a Handler on the main
                // thread, while the settings screen opens.
                if (racingSettings != null) {
                    final ImageView settingsImageView = (ImageView) settingsButton.findViewById(R.id.times_button_settings_imageview);
                    Utils.tintImageView(RegRallyActivity.this, settingsImageView, true, false, true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.tintImageView(RegRallyActivity.this, settingsImageView, false, false, true);
                        }
                    },100);

                    Intent intent = new Intent(RegRallyActivity.this, RegRallySettingsActivity.class);
                    intent.putExtra("EXTRA_RACING_SETTINGS", racingSettings);
                    // The result is handled in onActivityResult whatever the resultCode is.
                    startActivityForResult(intent, ACTIVITY_RACING_SETTINGS);
                }
            }
        });

        listImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list can always be shown, even when the source holds no records.
                getSupportFragmentManager().beginTransaction().replace(R.id.container,
                        currentMenu == MENU_WATCH ? regRallyWatchListFragment : regRallyPhoneListFragment).commit();
                selectSubmenu(SUBMENU_LIST);
            }
        });
        chartImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // && binds tighter than ||: the watch chart needs a first record that is started,
                // and the phone chart needs at least one record. This is the same test
                // selectSubmenu uses for highlighting.
                if ((currentMenu == MENU_WATCH && watchRegRallies.size() > 0 && watchRegRallies.get(0).isStarted() ||
                        currentMenu == MENU_PHONE && phoneRegRallies.size() > 0)) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container,
                            currentMenu == MENU_WATCH ? regRallyWatchChartFragment : regRallyPhoneChartFragment).commit();
                    selectSubmenu(SUBMENU_CHART);
                }
            }
        });
        // -- EXPORTATION --
        mailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The export uses the formatters as they stand at click time, so they reflect the
                // watch settings once ACTION_TIME has arrived.
                boolean isWatch = currentMenu == MENU_WATCH;
                CSVRacingUtils.exportRegRalliesCSV(RegRallyActivity.this, isWatch ? watchRegRallies : phoneRegRallies, isWatch, dateFormatter, timeFormatter);
            }
        });

        // Built after the listeners exist; the receiver replaces them if the watch reports its
        // time format.
        timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);
        dateFormatter = Utils.prepareDateFormatter(isDDMM);

        // -- REGISTER LOCAL BROADCAST EVENT --
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.ACTION_REGRALLY);
        filter.addAction(BluetoothService.ACTION_RACING_SETTINGS);
        filter.addAction(BluetoothService.ACTION_TIME);
        filter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        // The receiver is registered before binding, so it is already listening when the bind
        // handler sends its requests.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, filter);
        bluetoothServiceConnection = new BluetoothServiceConnection(RegRallyActivity.this, bindingCompleteHandler);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(RegRallyActivity.this, BluetoothService.class), bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy's font handling applies to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the settings screen. The watch list
        // comes from the WatchService cache and the phone list from Realm, and loadDataFromDB also
        // refreshes the totals for both.
        loadDataFromMemory();
        loadDataFromDB();
        regRallyWatchListFragment.updateSaveAllButtonState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the watch cache and disables reg-rally notifications before unbinding, while the
        // service reference is still reachable.
        WatchService.getInstance(this).clearRegRallies();
        bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_REGRALLY_NOTIF, false));
        unbindService(bluetoothServiceConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen closes, the service re-broadcasts the racing settings, which
        // refreshes racingSettings through ACTION_RACING_SETTINGS.
        if (requestCode == ACTIVITY_RACING_SETTINGS) {
            bluetoothServiceConnection.getBluetoothService().broadcastRacingSettings();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // LOAD DATA FROM MEMORY / REG RALLIES FROM THE WATCH ARE STORED IN THE SINGLETON SERVICE "WatchService"
    // ---------------------------------------------------------------------------------------------
    private void loadDataFromMemory() {
        // The fragments are emptied and then refilled in list order, so each index matches its
        // position in watchRegRallies.
        watchRegRallies = WatchService.getInstance(this).getRegRallies();
        regRallyWatchListFragment.onAllDeleted();
        regRallyWatchChartFragment.onAllDeleted();
        for(int i = 0; i < watchRegRallies.size(); i++) {
            regRallyWatchListFragment.onRegRallyAdded(watchRegRallies.get(i), i);
            regRallyWatchChartFragment.onRegRallyAdded(watchRegRallies.get(i), i);
        }
        regRallyWatchListFragment.onAllRegRallyReceived();
        regRallyWatchChartFragment.onAllRegRallyReceived();
    }

    // -------------------------------------------------------------------
    // LOAD REG RALLIES SAVED ONTO THE DATABASE (PHONE)
    // -------------------------------------------------------------------
    private void loadDataFromDB() {
        regRallyPhoneListFragment.onAllDeleted();
        regRallyPhoneChartFragment.onAllDeleted();

        Realm realm = DB.getInstance();
        // Sorted by ascending departureTimestamp, so index i in the fragments follows departure
        // order.
        RealmResults<RegRallyDB> regRalliesDB = realm.where(RegRallyDB.class).findAllSorted("departureTimestamp");

        phoneRegRallies.clear(); // clear all data before recalculate everything
        for (int i = 0; i < regRalliesDB.size(); i++) {
            // Each row is turned into a plain RegRally before realm.close(), since Realm-managed
            // objects cannot be read after their Realm is closed.
            RegRally regRally = new RegRally(regRalliesDB.get(i));
            phoneRegRallies.add(regRally);
            regRallyPhoneListFragment.onRegRallyAdded(regRally, i);
            regRallyPhoneChartFragment.onRegRallyAdded(regRally, i);
        }

        regRallyPhoneListFragment.onAllRegRallyReceived();
        regRallyPhoneChartFragment.onAllRegRallyReceived();
        realm.close();

        // Called after both loads, so both counters and the icon highlights reflect the reloaded
        // lists.
        refreshTotals();
    }

    // ---------------------------------------------------------------------------------------------
    // MAIN MENU (WATCH / PHONE)
    // ---------------------------------------------------------------------------------------------
    private void selectMenu(int menuTo) {
        // Updates only the state and the button visuals; callers swap the fragment themselves.
        currentMenu = menuTo;

        watchButton.setSelected(currentMenu == MENU_WATCH);
        Utils.tintImageView(RegRallyActivity.this, (ImageView) watchButton.findViewById(R.id.times_button_watch_imageview_watch), currentMenu == MENU_WATCH, false, true);
        phoneButton.setSelected(currentMenu == MENU_PHONE);
        Utils.tintImageView(RegRallyActivity.this, (ImageView) phoneButton.findViewById(R.id.times_button_watch_imageview_phone), currentMenu == MENU_PHONE, false, true);

    }

    // ---------------------------------------------------------------------------------------------
    // SET CONTAINER DEPENDING OF THE ACTIVE MAIN MENU (WATCH / PHONE)
    // ---------------------------------------------------------------------------------------------
    private void setButtonMenuBehavior(boolean menuWatch) {
        // Switching source always shows that source's list fragment, whatever submenu was active.
        selectMenu(menuWatch ? MENU_WATCH : MENU_PHONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                menuWatch ? regRallyWatchListFragment : regRallyPhoneListFragment).commit();

        selectSubmenu(SUBMENU_LIST);
        selectSubmenu(currentSubmenu);
    }

    // ---------------------------------------------------------------------------------------------
    // SUB MENU (LIST / CHART)
    // ---------------------------------------------------------------------------------------------
    private void selectSubmenu(int submenuTo) {
        currentSubmenu = submenuTo;
        // Icons are highlighted only when the current source has chart data, by the same test as
        // the chart click listener; the export icon is never drawn as selected.
        boolean highlight = (currentMenu == MENU_WATCH && watchRegRallies.size() > 0 && watchRegRallies.get(0).isStarted()) || (currentMenu == MENU_PHONE && phoneRegRallies.size() > 0);

        Utils.tintImageView(RegRallyActivity.this, listImageView, currentSubmenu == SUBMENU_LIST, highlight, false);
        Utils.tintImageView(RegRallyActivity.this, chartImageView, currentSubmenu == SUBMENU_CHART, highlight, false);
        Utils.tintImageView(RegRallyActivity.this, mailImageView, false, highlight, false);
    }

    /**
     * Returns the live list rather than a copy, so callers see later changes and any change they
     * make affects this activity.
     */
    public List<RegRally> getPhoneRegRallies() {
        return phoneRegRallies;
    }

    // ---------------------------------------------------------------------------------------------
    // SAVE REG RALLIES TO DATABASE
    // ---------------------------------------------------------------------------------------------
    public void saveAllRegRallies() {
        // All watch records are written in one transaction; each one is inserted or updated,
        // matched by departureTimestamp.
        Realm realm = DB.getInstance();
        realm.beginTransaction();
        for(RegRally rally : watchRegRallies) {
            saveRegRally(realm, rally);
        }
        realm.commitTransaction();
        realm.close();

        // New records are appended to the end in saveRegRally, so the phone list is sorted again
        // using RegRally's compareTo.
        Collections.sort(phoneRegRallies);
        refreshTotals();
        regRallyWatchListFragment.notifyDataSetChanged();
    }

    private void saveRegRally(Realm realm, RegRally regRally) {
        // departureTimestamp is the match key: a watch record with the same departure as a stored
        // one updates it instead of adding a duplicate.
        RegRallyDB oldRegRallyDB = realm.where(RegRallyDB.class).equalTo("departureTimestamp", regRally.getDepartureTimestamp()).findFirst();
        if (oldRegRallyDB != null) { // existing reg rally detected
            // The stored name is kept, so a name the user gave on the phone survives a new save
            // from the watch.
            regRally.setName(oldRegRallyDB.getName());

            // copyToRealmOrUpdate requires RegRallyDB to have a primary key.
            realm.copyToRealmOrUpdate(new RegRallyDB(regRally));
            for (int i = 0; i < phoneRegRallies.size(); i++) {
                // Every element that compares equal is replaced, not just the first one.
                if (phoneRegRallies.get(i).compareTo(regRally) == 0) {
                    phoneRegRallies.set(i, regRally);
                }
            }

            regRallyPhoneListFragment.onRegRallyUpdated(regRally);
            regRallyPhoneChartFragment.onRegRallyUpdated(regRally);
        } else {
            // A new record is named from the default string filled with its departure date,
            // formatted by the current dateFormatter.
            regRally.setName(String.format(getString(R.string.regrally_export_default_name), dateFormatter.format(new Date(regRally.getDepartureTimestamp()))));

            // save a new reg rally
            realm.copyToRealm(new RegRallyDB(regRally));
            phoneRegRallies.add(regRally);

            regRallyPhoneListFragment.onRegRallySaved(regRally);
            regRallyPhoneChartFragment.onRegRallySaved(regRally);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // DELETE ONE REG RALLY (WATCH OR PHONE)
    // ---------------------------------------------------------------------------------------------
    public void deleteRegRally(int rallyNumber, boolean watchRally, RegRally regRallyToDelete) {
        // For the watch, the match is found by equals, and that index in watchRegRallies is sent
        // with the delete command. For the phone, the record is removed from the list and from
        // Realm by departureTimestamp.
        if (watchRally) {
            for(int i = 0; i < watchRegRallies.size(); i++) {
                if (watchRegRallies.get(i).equals(regRallyToDelete)) {
                    // --------------------------------------
                    // DATA TO DELETE A REG RALLY FROM WATCH
                    // --------------------------------------
                    byte[] data = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_REGRALLY_DELETE, i);
                    bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));

                    regRallyWatchListFragment.onRegRallyDeleted(regRallyToDelete);
                    regRallyWatchChartFragment.onRegRallyDeleted(regRallyToDelete);
                    break;
                }
            }
            // Outside the loop, so the cache entry at rallyNumber is removed even when no matching
            // record was found.
            WatchService.getInstance(this).deleteRegRally(rallyNumber);
        } else {
            for (int i = 0; i < phoneRegRallies.size(); i++) {
                if (phoneRegRallies.get(i).equals(regRallyToDelete)) {
                    phoneRegRallies.remove(i);
                    Realm realm = DB.getInstance();
                    realm.beginTransaction();

                    RacingUtils.deleteRegRally(realm.where(RegRallyDB.class).equalTo("departureTimestamp", regRallyToDelete.getDepartureTimestamp()).findFirst());

                    realm.commitTransaction();
                    realm.close();

                    regRallyPhoneListFragment.onRegRallyDeleted(regRallyToDelete);
                    regRallyPhoneChartFragment.onRegRallyDeleted(regRallyToDelete);
                    break;
                }
            }
        }
        // Runs for both sources, so the counters and the icon highlights follow the deletion.
        refreshTotals();
    }

    // ---------------------------------------------------------------------------------------------
    // DELETE ALL REG RALLIES AT ONCE
    // ---------------------------------------------------------------------------------------------
    public void deleteAllRegRallies(boolean isWatchData, boolean allTimes) {
        if (isWatchData) {
            // The command argument is 0xFF when allTimes is true and 0 otherwise.
            byte[] data = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_REGRALLY_DELETE, allTimes ? 0xFF : 0);
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));

            // Deleting everything clears the local list, both fragments and the WatchService
            // cache. Otherwise only the first record's rally data is removed and its configuration
            // kept, which requires a non-empty list because get(0) throws on an empty one.
            if (allTimes) {
                watchRegRallies.clear();
                regRallyWatchListFragment.onAllDeleted();
                regRallyWatchChartFragment.onAllDeleted();
                WatchService.getInstance(this).clearRegRallies();
            } else {
                watchRegRallies.get(0).removeRallyAndKeepConfiguration();
            }
        } else {
            Realm realm = DB.getInstance();
            realm.beginTransaction();
            // Every stored row is deleted within a single transaction, and the in-memory list and
            // fragments are then emptied to match.
            RealmResults<RegRallyDB> regRalliesDB = realm.where(RegRallyDB.class).findAll();
            for (RegRallyDB regRallyDB : regRalliesDB) {
                RacingUtils.deleteRegRally(regRallyDB);
            }
            realm.commitTransaction();
            realm.close();

            phoneRegRallies.clear();
            regRallyPhoneListFragment.onAllDeleted();
            regRallyPhoneChartFragment.onAllDeleted();
        }
        refreshTotals();
    }

    // ---------------------------------------------------------------------------------------------
    // UPDATE REG RALLIES TOTAL
    // ---------------------------------------------------------------------------------------------
    private void refreshTotals() {
        // The watch counter can only show "1" or "0", depending on whether the first record is
        // started; the phone counter shows the list size.
        watchCountTextView.setText(watchRegRallies.size() > 0 && watchRegRallies.get(0).isStarted() ? "1" : "0");
        phoneCountTextView.setText(String.valueOf(phoneRegRallies.size()));
        // Re-applies the current submenu, so the icon highlights follow the new counts.
        selectSubmenu(currentSubmenu);
    }

    // ---------------------------------------------------------------------------------------------
    // UPDATE PROGRESS TEXT
    // ---------------------------------------------------------------------------------------------
    private void updateProgressDialog(int current) {
        // The number shown is current + 1, padded to two digits: 0 shows "01" and 9 shows "10".
        progressDialog.setMessage(String.format(getString(R.string.regrally_waiting_retrieving), String.format("%02d", current+1)));
    }

    @Override
    public void onButtonClicked(int choice) {
        // Choice 0 clears the watch rally but keeps its configuration, choice 1 deletes all watch
        // data, and any other value does nothing.
        switch (choice) {
            case 0:
                deleteAllRegRallies(true, false);
                if (regRallyWatchListFragment != null) {
                    regRallyWatchListFragment.onAllWithoutConfigurationDeleted(watchRegRallies);
                }
                break;
            case 1:
                deleteAllRegRallies(true, true);
                if (regRallyWatchListFragment != null) {
                    regRallyWatchListFragment.onAllDeleted();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogCanceled() {

    }
}
