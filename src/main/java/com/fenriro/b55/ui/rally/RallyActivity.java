/*
 * Shows rally results from two sources, the watch and the phone, each in a list fragment and a
 * chart fragment, with a watch/phone toggle and a list/chart/export submenu. Watch rallies come
 * from the WatchService cache and over Bluetooth: onCreate registers a local broadcast receiver
 * and binds BluetoothService, and the binding handler turns on rally notifications and asks the
 * watch for every rally. The receiver then passes each rally to the watch fragments until an end
 * flag arrives, and after that asks for the racing settings. Phone rallies are RallyDB records in
 * Realm, reloaded in onResume. The public save and delete methods change both the stored data and
 * the four fragments.
 */
package com.fenriro.b55.ui.rally;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.entities.db.RallyDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.rally.settings.RallySettingsActivity;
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

public class RallyActivity extends AppCompatActivity {

    /**
     * Request code for RallySettingsActivity, checked in onActivityResult.
     */
    private static final int ACTIVITY_RACING_SETTINGS = 1001;

    /**
     * Values of currentMenu; they decide which source's fragments and list the submenu buttons and
     * the export use.
     */
    private static final int MENU_WATCH = 0;
    private static final int MENU_PHONE = 1;

    /**
     * Values of currentSubmenu; they drive the tinting in selectSubmenu.
     */
    private static final int SUBMENU_LIST = 0;
    private static final int SUBMENU_CHART = 1;

    private BluetoothServiceConnection bluetoothServiceConnection;

    private ImageView listImageView;
    private ImageView chartImageView;
    private ImageView mailImageView;
    private RelativeLayout watchButton;
    private RelativeLayout phoneButton;
    private TextView watchCountTextView;
    private TextView phoneCountTextView;
    private RelativeLayout settingsButton;

    private int currentMenu;
    private int currentSubmenu;

    private RallyListFragment rallyWatchListFragment;
    private RallyChartFragment rallyWatchChartFragment;
    private RallyListFragment rallyPhoneListFragment;
    private RallyChartFragment rallyPhoneChartFragment;

    private MyProgressDialog progressDialog;

    private RacingSettings racingSettings;

    /**
     * Not final because loadDataFromMemory replaces it with WatchService's list; phoneRallies, by
     * contrast, is only changed in place, so getPhoneRallies always returns the same list object.
     */
    private List<Rally> watchRallies = new ArrayList<>();
    private final List<Rally> phoneRallies = new ArrayList<>();

    /**
     * Index of the next watch rally expected during a Bluetooth read; reset to 0 when the watch
     * reports the end of the rallies.
     */
    private int position;

    private SimpleDateFormat timeFormatter;
    private SimpleDateFormat dateFormatter;

    /**
     * Defaults used for the formatters until an ACTION_TIME broadcast supplies the watch's display
     * formats.
     */
    public boolean isDDMM = true;
    public boolean isAMPM = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rally);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Prepare progress dialog
        progressDialog = new MyProgressDialog(this, R.string.general_waiting_retrieving, 30);
        // Sets the starting message; number 0 is shown as "01".
        updateProgressDialog(0);

        // Prepare fragments
        rallyWatchListFragment = new RallyListFragment();

        // Each fragment gets EXTRA_IS_WATCH in its arguments; the recreation branch below reads it
        // back to decide which field the restored fragment replaces. One bundle is shared by the
        // list and the chart of the same source.
        Bundle bundleFragmentWatch = new Bundle();
        bundleFragmentWatch.putBoolean(Constants.EXTRA_IS_WATCH, true);
        Bundle bundleFragmentPhone = new Bundle();
        bundleFragmentPhone.putBoolean(Constants.EXTRA_IS_WATCH, false);

        rallyWatchListFragment = RallyListFragment.newInstance();
        rallyWatchListFragment.setArguments(bundleFragmentWatch);
        rallyWatchChartFragment = RallyChartFragment.newInstance();
        rallyWatchChartFragment.setArguments(bundleFragmentWatch);

        rallyPhoneListFragment = RallyListFragment.newInstance();
        rallyPhoneListFragment.setArguments(bundleFragmentPhone);
        rallyPhoneChartFragment = RallyChartFragment.newInstance();
        rallyPhoneChartFragment.setArguments(bundleFragmentPhone);

        // Find views
        watchButton = (RelativeLayout) findViewById(R.id.times_button_watch);
        phoneButton = (RelativeLayout) findViewById(R.id.times_button_phone);
        watchCountTextView = (TextView) findViewById(R.id.times_button_watch_textview_total);
        phoneCountTextView = (TextView) findViewById(R.id.times_button_phone_textview_total);
        settingsButton = (RelativeLayout) findViewById(R.id.times_button_settings);
        listImageView = (ImageView) findViewById(R.id.times_submenu_imageview_list);
        chartImageView = (ImageView) findViewById(R.id.times_submenu_imageview_chart);
        mailImageView = (ImageView) findViewById(R.id.times_submenu_imageview_export);

        // First time in activity - create fragment(s)
        if(savedInstanceState == null) {
            // Get FragmentManager and insert fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            // A first launch always opens on the watch list.
            fragmentManager.beginTransaction().replace(R.id.container, rallyWatchListFragment).commit();
            // Behavior for watch/phone buttons
            selectMenu(MENU_WATCH);
            // Menu submenu
            selectSubmenu(SUBMENU_LIST);
        }
        else {
            // Recreated: the FragmentManager restored the shown fragment, which takes the place of
            // the new one of its source and kind, so updates reach it; menus follow it.
            Fragment shownFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            // This relies on every fragment put into the container having arguments; all four get
            // them above.
            boolean isWatchFragment = shownFragment.getArguments().getBoolean(Constants.EXTRA_IS_WATCH);
            if(shownFragment instanceof RallyListFragment && isWatchFragment) {
                rallyWatchListFragment = (RallyListFragment) shownFragment;
            }
            else if(shownFragment instanceof RallyListFragment) {
                rallyPhoneListFragment = (RallyListFragment) shownFragment;
            }
            else if(isWatchFragment) {
                rallyWatchChartFragment = (RallyChartFragment) shownFragment;
            }
            else {
                rallyPhoneChartFragment = (RallyChartFragment) shownFragment;
            }
            selectMenu(isWatchFragment ? MENU_WATCH : MENU_PHONE);
            selectSubmenu(shownFragment instanceof RallyListFragment ? SUBMENU_LIST : SUBMENU_CHART);
        }

        // Watch/phone buttons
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

        // Setting button
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button does nothing until an ACTION_RACING_SETTINGS broadcast has filled
                // racingSettings, and those settings are only requested after the watch has
                // finished sending its rallies.
                if(racingSettings != null) {
                    final ImageView settingsImageView = (ImageView) settingsButton.findViewById(R.id.times_button_settings_imageview);
                    // Tints the icon as pressed and restores it 100 ms later, so the tap gives
                    // visual feedback.
                    Utils.tintImageView(RallyActivity.this, settingsImageView, true, false, true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.tintImageView(RallyActivity.this, settingsImageView, false, false, true);
                        }
                    }, 100);

                    Intent intent = new Intent(RallyActivity.this, RallySettingsActivity.class);
                    // onActivityResult reacts to this request code whatever the result code is.
                    intent.putExtra("EXTRA_RACING_SETTINGS", racingSettings);
                    startActivityForResult(intent, ACTIVITY_RACING_SETTINGS);
                }
            }
        });

        // Submenu buttons (List)
        listImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get FragmentManager and insert fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The list can always be shown, even when it is empty; the chart below is only
                // shown when the current source has at least one rally.
                fragmentManager.beginTransaction().replace(R.id.container, currentMenu == MENU_WATCH ? rallyWatchListFragment : rallyPhoneListFragment).commit();
                selectSubmenu(SUBMENU_LIST);
            }
        });

        // Submenu buttons (Chart)
        chartImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((currentMenu == MENU_WATCH && watchRallies.size() > 0) ||
                   (currentMenu == MENU_PHONE && phoneRallies.size() > 0)) {
                    // Get FragmentManager and insert fragment
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.container, currentMenu == MENU_WATCH ? rallyWatchChartFragment : rallyPhoneChartFragment).commit();
                    selectSubmenu(SUBMENU_CHART);
                }
            }
        });

        // Submenu buttons (Mail)
        mailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isWatchData = currentMenu == MENU_WATCH;

                // Exports the current source's rallies with the current formatters, which an
                // ACTION_TIME broadcast may have replaced.
                CSVRacingUtils.exportRalliesCSV(RallyActivity.this, isWatchData ? watchRallies : phoneRallies, isWatchData, dateFormatter, timeFormatter);
            }
        });

        // Prepare default formats
        timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);
        // Set up before the receiver is registered, so a later ACTION_TIME broadcast overwrites
        // these defaults rather than the other way round.
        dateFormatter = Utils.prepareDateFormatter(isDDMM);

        // init broadcast intent
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.ACTION_RALLY);
        filter.addAction(BluetoothService.ACTION_RACING_SETTINGS);
        filter.addAction(BluetoothService.ACTION_TIME);
        filter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        // Registered before the service is bound, so broadcasts from the commands sent in
        // bindingCompleteHandler are already caught.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, filter);

        // Start bluetoothService
        bluetoothServiceConnection = new BluetoothServiceConnection(this, bindingCompleteHandler);
        // BIND_AUTO_CREATE creates the service if it is not running; bindingCompleteHandler is
        // passed to the connection so it can react once the binding is done.
        bindService(new Intent(this, BluetoothService.class), bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Load data
        loadDataFromMemory();
        loadDataFromDB();

        rallyWatchListFragment.updateSaveAllButtonState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clean watchService
        WatchService.getInstance(this).clearRallies();

        // Stop rally notification
        bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_RALLY_NOTIF, false));

        unbindService(bluetoothServiceConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case ACTIVITY_RACING_SETTINGS:
                // Asks the service to broadcast the racing settings again; the receiver then
                // stores the fresh copy in racingSettings.
                bluetoothServiceConnection.getBluetoothService().broadcastRacingSettings();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // We first need to clear before to add Rally Watch otherwise we duplicate items
    private void loadDataFromMemory() {
        // Re-adds each cached rally with its list index; for 3 cached rallies, both fragments get
        // indices 0, 1 and 2, followed by onAllRallyReceived.
        watchRallies = WatchService.getInstance(this).getRallies();
        rallyWatchListFragment.onAllDeleted();
        rallyWatchChartFragment.onAllDeleted();
        for(int i=0; i<watchRallies.size();i++) {
            rallyWatchListFragment.onRallyAdded(watchRallies.get(i), i);
            rallyWatchChartFragment.onRallyAdded(watchRallies.get(i), i);
        }
        rallyWatchListFragment.onAllRallyReceived();
        rallyWatchChartFragment.onAllRallyReceived();
    }

    private void loadDataFromDB() {
        // The phone fragments and phoneRallies are emptied before the reload, so records read
        // again are not doubled.
        rallyPhoneListFragment.onAllDeleted();
        rallyPhoneChartFragment.onAllDeleted();

        Realm realm = DB.getInstance();
        // Sorted by ascending departureTimestamp, so index i in the fragments matches index i in
        // phoneRallies.
        RealmResults<RallyDB> rallyPhoneResults = realm.where(RallyDB.class).findAllSorted("departureTimestamp");
        phoneRallies.clear();
        for(int i=0; i<rallyPhoneResults.size();i++) {
            // A Rally is built from each record, and the list and fragments hold these objects
            // rather than the RallyDB results.
            Rally rally = new Rally(rallyPhoneResults.get(i));
            phoneRallies.add(rally);
            rallyPhoneListFragment.onRallyAdded(rally, i);
            rallyPhoneChartFragment.onRallyAdded(rally, i);
        }
        rallyPhoneListFragment.onAllRallyReceived();
        rallyPhoneChartFragment.onAllRallyReceived();
        // Closed only after the loop, because the results are read through this Realm.
        realm.close();

        // Updates the two counters and re-tints the submenu, because phoneRallies may have changed
        // size.
        refreshTotals();
    }

    private void selectMenu(int toMenu) {
        currentMenu = toMenu;

        // Watch button
        watchButton.setSelected(currentMenu == MENU_WATCH);
        ImageView watchImageView = (ImageView) watchButton.findViewById(R.id.times_button_watch_imageview_watch);
        Utils.tintImageView(this, watchImageView, currentMenu == MENU_WATCH, false, true);

        // Phone button
        phoneButton.setSelected(currentMenu == MENU_PHONE);
        ImageView phoneImageView = (ImageView) phoneButton.findViewById(R.id.times_button_watch_imageview_phone);
        Utils.tintImageView(this, phoneImageView, currentMenu == MENU_PHONE, false, true);
    }

    /**
     * Swaps in the chosen source's list fragment. The second selectSubmenu call passes
     * currentSubmenu, which the first call has just set to SUBMENU_LIST, so the submenu ends on
     * the list.
     */
    private void setButtonMenuBehavior(boolean menuWatch) {
        // behavior for watch/phone buttons
        selectMenu(menuWatch ? MENU_WATCH : MENU_PHONE);

        // Get FragmentManager and insert fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, menuWatch ? rallyWatchListFragment : rallyPhoneListFragment).commit();
        selectSubmenu(SUBMENU_LIST);
        selectSubmenu(currentSubmenu);
    }

    private void selectSubmenu(int toSubmenu) {
        currentSubmenu = toSubmenu;

        // hasListItems is true only when the source being shown has rallies; for example, the
        // phone menu with 0 phone rallies greys out all three icons.
        boolean isWatchMenu = (currentMenu == MENU_WATCH && watchRallies.size() > 0);
        boolean isPhoneMenu = (currentMenu == MENU_PHONE && phoneRallies.size() > 0);
        boolean hasListItems = isWatchMenu || isPhoneMenu;

        Utils.tintImageView(this, listImageView, currentSubmenu == SUBMENU_LIST, hasListItems, false);
        Utils.tintImageView(this, chartImageView, currentSubmenu == SUBMENU_CHART, hasListItems, false);
        // The export icon is never drawn as selected; only its enabled look depends on
        // hasListItems.
        Utils.tintImageView(this, mailImageView, false, hasListItems, false);
    }

    /**
     * Returns the live list rather than a copy, so callers see later saves, sorts and deletes.
     */
    public List<Rally> getPhoneRallies() {
        return phoneRallies;
    }

    /**
     * Saves every watch rally inside one Realm transaction; saveRally relies on that transaction
     * already being open.
     */
    public void saveAllRallies() {
        // Save the full list by using update
        Realm realm = DB.getInstance();
        realm.beginTransaction();
        for(Rally rally : watchRallies) {
            saveRally(realm, rally);
        }
        realm.commitTransaction();
        realm.close();
        // Re-sorts the phone list because saveRally appends new rallies at the end; Rally's
        // compareTo gives the order.
        Collections.sort(phoneRallies);

        refreshTotals();

        // Only the watch list fragment is notified here; the phone fragments were updated rally by
        // rally in saveRally.
        rallyWatchListFragment.notifyDataSetChanged();
    }

    /**
     * departureTimestamp serves as the match key between a watch rally and its stored record.
     */
    private void saveRally(Realm realm, Rally rally) {
        RallyDB rallyDBExist = realm.where(RallyDB.class).equalTo("departureTimestamp", rally.getDepartureTimestamp()).findFirst();
        // Rally exist in DB
        if(rallyDBExist != null) {
            // Keep the name store into phone
            rally.setName(rallyDBExist.getName());

            // Update
            realm.copyToRealmOrUpdate(new RallyDB(rally));

            // In memory swap
            for(int i=0; i<phoneRallies.size(); i++) {
                // Every phone entry whose compareTo with the rally returns 0 is replaced by the
                // updated object.
                if(phoneRallies.get(i).compareTo(rally)==0) {
                    phoneRallies.set(i, rally);
                }
            }

            rallyPhoneListFragment.onRallyUpdated(rally);
            rallyPhoneChartFragment.onRallyUpdated(rally);
        }
        // Rally didn't exist yet in the DB
        else {
            // Compute default name
            rally.setName(String.format(getString(R.string.rally_export_default_name), dateFormatter.format(new Date(rally.getDepartureTimestamp()))));

            // Add
            realm.copyToRealm(new RallyDB(rally));
            phoneRallies.add(rally);

            rallyPhoneListFragment.onRallySaved(rally);
            rallyPhoneChartFragment.onRallySaved(rally);
        }
    }

    /**
     * For the watch, the position sent to the watch is the index of the first matching rally in
     * watchRallies, and the WatchService cache is then trimmed with the index passed by the
     * caller. For the phone, the first matching rally is removed from the list and its record is
     * deleted by departureTimestamp. If no rally matches, nothing is deleted, but the totals are
     * still refreshed.
     */
    public void deleteRally(int index, boolean isWatchData, Rally rally) {
        if(isWatchData) {
            // Delete rally from watch
            for(int i=0; i<watchRallies.size(); i++) {
                if(watchRallies.get(i).equals(rally)) {
                    // Ask watch to delete this rally
                    byte[] data = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_RALLY_DELETE, i);
                    bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));

                    // Manually update fragment
                    rallyWatchListFragment.onRallyDeleted(rally);
                    rallyWatchChartFragment.onRallyDeleted(rally);

                    break;
                }
            }

            WatchService.getInstance(this).deleteRally(index);
        }
        else {
            // Delete rally from phone
            for(int i=0; i<phoneRallies.size(); i++) {
                if(phoneRallies.get(i).equals(rally)) {
                    // Delete locally specific rally
                    phoneRallies.remove(i);
                    Realm realm = DB.getInstance();
                    realm.beginTransaction();
                    RallyDB rallyDB = realm.where(RallyDB.class).equalTo("departureTimestamp", rally.getDepartureTimestamp()).findFirst();
                    RacingUtils.deleteRally(rallyDB);
                    realm.commitTransaction();
                    realm.close();

                    // Manually update the fragments
                    rallyPhoneListFragment.onRallyDeleted(rally);
                    rallyPhoneChartFragment.onRallyDeleted(rally);

                    break;
                }
            }
        }

        refreshTotals();
    }

    public void deleteAllRallies(boolean isWatchData) {
        if(isWatchData) {
            // Ask watch to delete all
            byte[] data = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_RALLY_DELETE, 0xFF);
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));

            // Manually update the fragments
            rallyWatchListFragment.onAllDeleted();
            rallyWatchChartFragment.onAllDeleted();

            // Delete locally all rallies
            WatchService.getInstance(this).clearRallies();
        }
        else {
            // Delete locally all rallies
            Realm realm = DB.getInstance();
            realm.beginTransaction();
            RealmResults<RallyDB> rallies = realm.where(RallyDB.class).findAll();
            // Every RallyDB record is deleted inside a single transaction, and phoneRallies is
            // then cleared to match.
            for(RallyDB rallyDB : rallies) {
                RacingUtils.deleteRally(rallyDB);
            }
            realm.commitTransaction();
            realm.close();

            // Manually update the fragments
            phoneRallies.clear();

            rallyPhoneListFragment.onAllDeleted();
            rallyPhoneChartFragment.onAllDeleted();
        }

        refreshTotals();
    }

    /**
     * Counts come straight from the list sizes; selectSubmenu is called again so the icons'
     * enabled look follows any change between empty and non-empty.
     */
    private void refreshTotals() {
        watchCountTextView.setText(String.valueOf(watchRallies.size()));
        phoneCountTextView.setText(String.valueOf(phoneRallies.size()));
        selectSubmenu(currentSubmenu);
    }

    private void updateProgressDialog(int number) {
        // Shows number + 1 with at least two digits: 0 gives "01", 9 gives "10" and 99 gives
        // "100".
        progressDialog.setMessage(String.format(getString(R.string.rally_waiting_retrieving), String.format("%02d", (number + 1))));
    }

    /******** Handler/Broadcast **********************************************************************/

    // Executed when the service binding is complete - we ask all rallies
    private final Handler bindingCompleteHandler = new Handler(
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Commands are sent only while the activity is not finishing and the watch is
                    // connected; otherwise the watch list fragment is switched to disconnect mode
                    // and no dialog is shown.
                    if(!isFinishing() && bluetoothServiceConnection.getBluetoothService().isStatusConnected()) {
                        progressDialog.show();

                        // Ask watch to send us all rallies - need to activate rally notification first
                        bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_RALLY_NOTIF, true));
                        byte[] data = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_RALLY_READ, 0xFF);
                        bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));
                    }
                    else {
                        rallyWatchListFragment.setDisconnectMode();
                    }

                    // Returning false tells Handler the callback did not fully consume the
                    // message.
                    return false;
                }
            }
    );

    /**
     * Broadcast from the Bluetooth service
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_RALLY carries one rally at a time, and then an end flag once the watch has
            // sent them all.
            if(intent.getAction().equals(BluetoothService.ACTION_RALLY)) {
                // Get Rally
                Rally rally = (Rally) intent.getSerializableExtra(BluetoothService.EXTRA_RALLY);

                // Rallies received are ended
                boolean isRallyEnd = intent.getBooleanExtra(BluetoothService.EXTRA_RALLY_END, false);
                if (isRallyEnd) {
                    Timber.e("RALLY END");
                    // Reset so the next read of the watch list starts its indices at 0 again.
                    position = 0;

                    // Update view
                    progressDialog.dismiss();
                    rallyWatchListFragment.onAllRallyReceived();
                    rallyWatchChartFragment.onAllRallyReceived();

                    // Request for racing settings (step 2)
                    bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandRead(CharFenriroExtended.FENRIRO_RACING_SETTINGS));
                }
                // or need to be added to the watch rally list
                else if(rally != null) {
                    // The fragments get the entry at this index of watchRallies, not the broadcast
                    // extra, so watchRallies must already hold the rally at that position. For
                    // example, the first rally uses position 0, the dialog shows "02", and
                    // position then becomes 1.
                    updateProgressDialog(position+1);

                    // Update view
                    rallyWatchListFragment.onRallyAdded(watchRallies.get(position), position);
                    rallyWatchChartFragment.onRallyAdded(watchRallies.get(position), position);
                    refreshTotals();

                    position++;
                }
            }
            else if(intent.getAction().equals(BluetoothService.ACTION_RACING_SETTINGS)) {
                // Once set, this makes the settings button open RallySettingsActivity.
                racingSettings = (RacingSettings) intent.getSerializableExtra(BluetoothService.EXTRA_RACINGSETTINGS);
            }
            else if(intent.getAction().equals(BluetoothService.ACTION_TIME)) {
                Time time = (Time) intent.getSerializableExtra(BluetoothService.EXTRA_TIME);

                if(time != null) {
                    // A display format of 0 selects the AM/PM time formatter and day/month dates;
                    // any other value selects 24-hour time and month/day dates.
                    isAMPM = time.getDisplayFormatHour() == 0;
                    timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);

                    // We also need to compute the DD/MM
                    isDDMM = time.getDisplayFormatDate() == 0;
                    dateFormatter = Utils.prepareDateFormatter(isDDMM);
                }
            }
            else if(intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) {
                ActiveMenu activeMenuReceived = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);

                // If rally menu becomes active on the watch, close the dialog and go back to the dashboard
                if(activeMenuReceived.isRallyActive()) {
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    WatchService.getInstance(RallyActivity.this).clearRallies();
                    Intent dashboardActivityIntent = new Intent(RallyActivity.this, DashboardActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                    // DashboardActivity in the task, so this activity is removed as well.
                    dashboardActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    RallyActivity.this.startActivity(dashboardActivityIntent);
                }
            }
        }
    };
}
