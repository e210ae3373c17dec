/*
 * Shows chronometer runs from two sources: runs read from the connected watch over Bluetooth and
 * runs stored on the phone in Realm. A Realm query loads the phone runs in onCreate, and the
 * activity also binds to BluetoothService there. When binding completes, the handler turns on
 * notifications and writes a read command. The broadcast receiver then collects each Chrono and
 * the three summaries, and the distance summary ends the wait. Everything is held in fields and
 * pushed to the list and chart fragments through their callbacks, while the isLapTimer extra picks
 * the layout, the watch commands and the Realm filter.
 */
package com.fenriro.b55.ui.chronos;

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
import com.fenriro.b55.bluetooth.CharFenriro;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.Chrono;
import com.fenriro.b55.entities.ChronoSummaryDistance;
import com.fenriro.b55.entities.ChronoSummaryStart;
import com.fenriro.b55.entities.ChronoSummaryTotal;
import com.fenriro.b55.entities.CommandNotification;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.Run;
import com.fenriro.b55.entities.RunDB;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.ui.ChronoAddSettingsActivity;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.interfaces.LoadingListener;
import com.fenriro.b55.utils.CSVUtils;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts four fragments that take turns in R.id.container. The menu picks the data source (watch or
 * phone) and the submenu picks list or chart, so the visible fragment is fixed by the pair
 * currentMenu and currentSubmenu.
 */
public class ChronoActivity extends AppCompatActivity implements LoadingListener {

    /**
     * Index values compared against currentMenu and currentSubmenu; they are only internal state
     * and are never sent to the watch.
     */
    private static final int MENU_WATCH = 0;
    private static final int MENU_PHONE = 1;
    private static final int SUBMENU_LIST = 0;
    private static final int SUBMENU_CHART = 1;

    private BluetoothServiceConnection bluetoothServiceConnection;

    private Realm realm;

    private ChronoWatchListFragment chronosWatchListFragment;
    private ChronoPhoneListFragment chronosPhoneListFragment;
    private ChronoUnstackedChartFragment chronosWatchChartFragment;
    private ChronoStackedChartFragment chronosPhoneChartFragment;

    private RelativeLayout watchButton, phoneButton, settingsButton;
    private ImageView listImageView, chartImageView, mailImageView;

    private TextView phoneCountTextView;

    /**
     * These hold the last values passed to selectMenu and selectSubmenu, and the click handlers
     * read them to decide which fragment to swap in.
     */
    private int currentMenu, currentSubmenu;
    /**
     * Filled by the broadcast receiver in arrival order and passed whole into a Run when the watch
     * data is exported.
     */
    private final ArrayList<Chrono> watchChronos = new ArrayList<>();
    /**
     * The watch summaries stay null until their broadcast arrives and again after deleteWatchRun;
     * the export and settings handlers check them for null.
     */
    private ChronoSummaryTotal chronoSummaryTotal;
    private ChronoSummaryStart chronoSummaryStart;
    private ChronoSummaryDistance chronoSummaryDistance;
    /**
     * Mirrors the Realm rows for the current mode and is kept in order: sorted by startTimestamp
     * on load and re-sorted after each save.
     */
    private final ArrayList<Run> phoneRuns = new ArrayList<>();

    private MyProgressDialog progressDialog;

    /**
     * Defaults for the formatters until the watch sends a Time message with its own display
     * format.
     */
    public boolean isDDMM = true;
    public boolean isAMPM = false;
    private SimpleDateFormat dateFormatter, timeFormatter;

    /**
     * Read once from the launching intent; it also decides which ActiveMenu state sends the user
     * back to the dashboard.
     */
    private boolean isLapTimer;

    /**
     * Given to BluetoothServiceConnection and run when binding completes. Notifications are
     * enabled before the read command is written, so the watch's replies come back as broadcasts
     * to the receiver below.
     */
    private final Handler bindingCompleteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // If the activity is closing or the watch is not connected, no command is sent and the
            // watch list shows its disconnected state instead of a progress dialog.
            if (isFinishing() || !bluetoothServiceConnection.getBluetoothService().isStatusConnected()) {
                chronosWatchListFragment.setDisconnectMode();
            } else {
                progressDialog.show();
                bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriro.FENRIRO_GSS_NOTIFY, true));
                bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_CHRONO_NOTIF, true));
                // Picks the lap-timer or chrono-add read command to match this screen's mode.
                byte[] value = ServiceWriter.getDataForChronoCommand((!isLapTimer) ? Constants.CHRONOCMD_READ_CHRADD : Constants.CHRONOCMD_READ_LAP, 255);
                bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_CHRONO_COMMAND, value));
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Registered in onCreate for three actions and unregistered in onDestroy; each intent is told
     * apart by its action string.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothService.ACTION_CHRONO)) {
                Chrono chrono = (Chrono) intent.getSerializableExtra(BluetoothService.EXTRA_CHRONO);
                if (chrono != null) {
                    // A chrono numbered 1 starts a new sequence, so the earlier list is dropped
                    // instead of being appended to twice on a repeated read.
                    if (chrono.getChronoNumber() == 1)
                        watchChronos.clear();
                    watchChronos.add(chrono);
                    chronosWatchListFragment.onChronoAdded(chrono);
                    chronosWatchChartFragment.onChronoAdded(chrono);
                } else {
                    // A broadcast without a chrono carries a summary. They are checked in the
                    // order total, start, distance, and only the first non-null one is handled.
                    ChronoSummaryTotal chronoSummaryTotal = (ChronoSummaryTotal) intent.getSerializableExtra(BluetoothService.EXTRA_CHRONOSUMMARYTOTAL);
                    ChronoSummaryStart chronoSummaryStart = (ChronoSummaryStart) intent.getSerializableExtra(BluetoothService.EXTRA_CHRONOSUMMARYSTART);
                    ChronoSummaryDistance chronoSummaryDistance = (ChronoSummaryDistance) intent.getSerializableExtra(BluetoothService.EXTRA_CHRONOSUMMARYDISTANCE);
                    if (chronoSummaryTotal != null) {
                        ChronoActivity.this.chronoSummaryTotal = chronoSummaryTotal;
                        chronosWatchListFragment.onChronoSummaryTotal(chronoSummaryTotal);
                        chronosWatchChartFragment.onChronoSummaryTotal(chronoSummaryTotal);
                    } else if (chronoSummaryStart != null) {
                        ChronoActivity.this.chronoSummaryStart = chronoSummaryStart;
                        chronosWatchListFragment.onChronoSummaryStart(chronoSummaryStart);
                    } else if (chronoSummaryDistance != null) {
                        ChronoActivity.this.chronoSummaryDistance = chronoSummaryDistance;
                        chronosWatchListFragment.onChronoSummaryDistance(chronoSummaryDistance);
                        // The distance summary is treated as the last message of a read. It resets
                        // the service's chronos and closes the dialog, then re-tints the submenu,
                        // since hasWatchChronos may have become true.
                        bluetoothServiceConnection.getBluetoothService().resetChronos();
                        progressDialog.dismiss();
                        selectSubmenu(currentSubmenu);
                    }
                }
            } else if (intent.getAction().equals(BluetoothService.ACTION_TIME)) {
                Time time = (Time) intent.getSerializableExtra(BluetoothService.EXTRA_TIME);
                if (time != null) {
                    // Rebuilds both formatters from the watch's settings; the CSV exports use
                    // these formatters.
                    isAMPM = (time.getDisplayFormatHour() == Constants.FORMATHOUR_AMPM);
                    timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);
                    isDDMM = (time.getDisplayFormatDate() == Constants.FORMATDATE_DDMM);
                    dateFormatter = Utils.prepareDateFormatter(isDDMM);
                }
            } else if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) {
                ActiveMenu activeMenu = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);
                // If the watch reports that the menu matching this screen's mode is active, the
                // dashboard is started with FLAG_ACTIVITY_CLEAR_TOP. When the dashboard is already
                // below in the task, that closes this screen.
                if ((activeMenu.isLapTimerActive() && isLapTimer) || (activeMenu.isChronoAddActive() && !isLapTimer)) {
                    Intent dashIntent = new Intent(ChronoActivity.this, DashboardActivity.class);
                    dashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(dashIntent);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras; a missing flag reads as false, which selects
        // chrono-add mode.
        Bundle extras = getIntent().getExtras();
        isLapTimer = extras.getBoolean(Constants.EXTRA_CHRONO_IS_LAPTIMER);

        setContentView(isLapTimer ? R.layout.activity_laptimer : R.layout.activity_chronoadd);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shown while the watch data is read and dismissed when the distance summary arrives or by
        // its own timeout.
        progressDialog = new MyProgressDialog(this, R.string.general_waiting_retrieving, Constants.PROGRESSDIALOG_CHRONOS_TIMEOUT);

        realm = Realm.getInstance(DB.getRealmConfiguration());

        // Each fragment gets the same extras, so all four see the same mode flag.
        chronosWatchListFragment = ChronoWatchListFragment.newInstance();
        chronosWatchListFragment.setArguments(extras);
        chronosPhoneListFragment = ChronoPhoneListFragment.newInstance();
        chronosPhoneListFragment.setArguments(extras);
        chronosWatchChartFragment = ChronoUnstackedChartFragment.newInstance();
        chronosWatchChartFragment.setArguments(extras);
        chronosPhoneChartFragment = ChronoStackedChartFragment.newInstance();
        chronosPhoneChartFragment.setArguments(extras);

        watchButton = (RelativeLayout) findViewById(R.id.times_button_watch);
        phoneButton = (RelativeLayout) findViewById(R.id.times_button_phone);
        settingsButton = (RelativeLayout) findViewById(R.id.times_button_settings);

        phoneCountTextView = (TextView) findViewById(R.id.times_button_phone_textview_total);

        listImageView = (ImageView) findViewById(R.id.times_submenu_imageview_list);
        chartImageView = (ImageView) findViewById(R.id.times_submenu_imageview_chart);
        mailImageView = (ImageView) findViewById(R.id.times_submenu_imageview_export);

        // The data reaches only the fragments made above, so on a recreation too the watch list
        // takes the place of the fragment the fragment manager restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, chronosWatchListFragment).commit();
        // The screen always opens on the watch source in list view.
        selectMenu(MENU_WATCH);
        selectSubmenu(SUBMENU_LIST);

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

        // The settings button exists only in chrono-add mode. A click does nothing until a
        // distance summary has arrived; otherwise it flashes the icon tint for 100 ms and opens
        // the settings screen.
        if (isLapTimer) {
            settingsButton.setVisibility(View.GONE);
        } else {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chronoSummaryDistance != null) {
                        final ImageView settingsImageView = (ImageView) settingsButton.findViewById(R.id.times_button_settings_imageview);
                        Utils.tintImageView(ChronoActivity.this, settingsImageView, true, false, true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Utils.tintImageView(ChronoActivity.this, settingsImageView, false, false, true);
                            }
                        }, 100);
                        startActivity(new Intent(ChronoActivity.this, ChronoAddSettingsActivity.class));
                    }
                }
            });
        }

        listImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list icon always responds and shows the list for whichever source is
                // selected.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, currentMenu == MENU_WATCH ? chronosWatchListFragment : chronosPhoneListFragment).commit();
                selectSubmenu(SUBMENU_LIST);
            }
        });

        chartImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chart is shown only when the current source has data; otherwise the click is
                // ignored and the submenu stays as it was.
                if (((currentMenu == MENU_WATCH) && hasWatchChronos()) || ((currentMenu == MENU_PHONE) && (phoneRuns.size() > 0))) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, currentMenu == MENU_WATCH ? chronosWatchChartFragment : chronosPhoneChartFragment).commit();
                    selectSubmenu(SUBMENU_CHART);
                }
            }
        });

        mailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentMenu == MENU_WATCH) {
                    // Watch export needs a non-zero total, a start summary with a timestamp other
                    // than 0 and a total summary.
                    if (!hasWatchChronos() || (chronoSummaryStart == null) || (chronoSummaryStart.getStartTimestamp() == 0) || (chronoSummaryTotal == null))
                        return;
                    // Builds one Run from the collected chronos and summaries so the watch export
                    // has the same shape as a phone run.
                    Run run = new Run(isLapTimer, watchChronos, chronoSummaryTotal, chronoSummaryStart, chronoSummaryDistance);
                    CSVUtils.exportChronoWatchCSV(ChronoActivity.this, run, dateFormatter, timeFormatter);
                } else {
                    // An empty phone list exports nothing.
                    if (phoneRuns.size() == 0)
                        return;
                    CSVUtils.exportChronoPhoneCSV(ChronoActivity.this, phoneRuns, dateFormatter, timeFormatter);
                }
            }
        });

        // Created after the handler and views exist, because binding completion runs the handler,
        // which uses the fragments and the progress dialog.
        bluetoothServiceConnection = new BluetoothServiceConnection(this, bindingCompleteHandler);

        // Sets up the initial formatters from the defaults; an ACTION_TIME broadcast replaces them
        // later.
        timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);
        dateFormatter = Utils.prepareDateFormatter(isDDMM);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_CHRONO);
        intentFilter.addAction(BluetoothService.ACTION_TIME);
        intentFilter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        // The receiver is registered before bindService, so it is already in place for the replies
        // to the read command that the binding handler sends.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, intentFilter);

        bindService(new Intent(this, BluetoothService.class), bluetoothServiceConnection, BIND_AUTO_CREATE);

        // Runs after the fragments are created, because loading passes the runs straight to them.
        loadDataFromDB();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes Realm, then turns off the chrono notifications on the watch before unbinding and
        // unregistering the receiver.
        realm.close();

        bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_CHRONO_NOTIF, false));
        unbindService(bluetoothServiceConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
    }

    private void loadDataFromDB() {
        // Only rows of the current mode are loaded, in ascending startTimestamp order; each RunDB
        // is turned into a Run for the fragments.
        RealmResults<RunDB> phoneRunsDb = realm.where(RunDB.class).equalTo("isLapTimer", isLapTimer).findAllSorted("startTimestamp");
        phoneRuns.clear();
        for (RunDB runDB : phoneRunsDb)
            phoneRuns.add(new Run(runDB));
        chronosPhoneChartFragment.onRunsLoaded(phoneRuns);
        chronosPhoneListFragment.onRunsLoaded(phoneRuns);
        refreshPhoneTotal();
    }

    /**
     * Switching source always comes back to the list view for that source and re-applies the icon
     * tints.
     */
    private void setButtonMenuBehavior(boolean isWatchButton) {
        selectMenu(isWatchButton ? MENU_WATCH : MENU_PHONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, (isWatchButton ? chronosWatchListFragment : chronosPhoneListFragment)).commit();
        selectSubmenu(SUBMENU_LIST);
        selectSubmenu(currentSubmenu);
    }

    private void selectMenu(int menuIndex) {
        currentMenu = menuIndex;

        watchButton.setSelected(menuIndex == MENU_WATCH);
        Utils.tintImageView(this, (ImageView) watchButton.findViewById(R.id.times_button_watch_imageview_watch), menuIndex == MENU_WATCH, false, true);

        phoneButton.setSelected(menuIndex == MENU_PHONE);
        Utils.tintImageView(this, (ImageView) phoneButton.findViewById(R.id.times_button_watch_imageview_phone), menuIndex == MENU_PHONE, false, true);
    }

    /**
     * The list, chart and mail icons are enabled only when the current source has data. Only list
     * or chart can show as selected; mail never does.
     */
    private void selectSubmenu(int submenuIndex) {
        currentSubmenu = submenuIndex;
        boolean isEnabled = (currentMenu == MENU_WATCH && hasWatchChronos()) || (currentMenu == MENU_PHONE && phoneRuns.size() > 0);
        Utils.tintImageView(this, listImageView, submenuIndex == SUBMENU_LIST, isEnabled, false);
        Utils.tintImageView(this, chartImageView, submenuIndex == SUBMENU_CHART, isEnabled, false);
        Utils.tintImageView(this, mailImageView, false, isEnabled, false);
    }

    /**
     * Writes a RunDB copy to Realm, then adds the Run to memory and re-sorts so phoneRuns keeps
     * the order of the load query. Finally it notifies both phone fragments and updates the count.
     */
    public void saveRun(Run run) {
        realm.beginTransaction();
        realm.copyToRealm(new RunDB(run));
        realm.commitTransaction();

        phoneRuns.add(run);
        Collections.sort(phoneRuns);
        chronosPhoneListFragment.onRunSaved(run);
        chronosPhoneChartFragment.onRunSaved(run);
        refreshPhoneTotal();
    }

    /**
     * Sends the delete command for the current mode and clears all local watch state at once,
     * without waiting for a reply. Afterwards hasWatchChronos is false, so selectSubmenu disables
     * the icons.
     */
    public void deleteWatchRun() {
        byte[] value = ServiceWriter.getDataForChronoCommand(isLapTimer ? Constants.CHRONOCMD_DELETE_LAP : Constants.CHRONOCMD_DELETE_CHRADD, 255);
        bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_CHRONO_COMMAND, value));
        watchChronos.clear();
        chronoSummaryTotal = null;
        chronoSummaryStart = null;
        chronoSummaryDistance = null;
        chronosWatchListFragment.onRunDelete();
        chronosWatchChartFragment.onRunDelete();
        selectSubmenu(currentSubmenu);
    }

    /**
     * Removes the first equal Run from memory, then deletes the first Realm row with the same mode
     * and startTimestamp, so startTimestamp identifies a stored run within a mode. If nothing
     * matches, only the count is refreshed.
     */
    public void deletePhoneRun(Run run) {
        for (int i = 0; i < phoneRuns.size(); i++) {
            if (phoneRuns.get(i).equals(run)) {
                phoneRuns.remove(i);
                realm.beginTransaction();
                realm.where(RunDB.class).equalTo("isLapTimer", isLapTimer).equalTo("startTimestamp", run.getStartTimestamp()).findFirst().deleteFromRealm();
                realm.commitTransaction();
                chronosPhoneListFragment.onRunDeleted(run);
                chronosPhoneChartFragment.onRunDeleted(run);
                break;
            }
        }
        refreshPhoneTotal();
    }

    /**
     * Deletes only this mode's rows from Realm, so runs of the other mode stay stored.
     */
    public void deleteAllPhoneRuns() {
        realm.beginTransaction();
        realm.where(RunDB.class).equalTo("isLapTimer", isLapTimer).findAll().deleteAllFromRealm();
        realm.commitTransaction();

        phoneRuns.clear();
        chronosPhoneListFragment.onAllDeleted();
        chronosPhoneChartFragment.onAllDeleted();
        refreshPhoneTotal();
    }

    /**
     * Updates the run count label and re-applies the icon enabled state, because the number of
     * phone runs may have crossed zero.
     */
    private void refreshPhoneTotal() {
        phoneCountTextView.setText(String.valueOf(phoneRuns.size()));
        selectSubmenu(currentSubmenu);
    }

    /**
     * True only when a total summary exists and the sum of its hour, minute, second and hundredth
     * is not 0. For example, 0:00:00.00 gives false, while 0:00:01.50 sums to 1 + 50 = 51 and
     * gives true.
     */
    private boolean hasWatchChronos() {
        return !(chronoSummaryTotal == null || chronoSummaryTotal.getHour() + chronoSummaryTotal.getMinute() + chronoSummaryTotal.getSecond() + chronoSummaryTotal.getHundredth() == 0);
    }

    /**
     * LoadingListener callback that clears the service's collected chronos once loading has
     * finished.
     */
    @Override
    public void onLoadingFinished() {
        bluetoothServiceConnection.getBluetoothService().resetChronos();
    }
}
