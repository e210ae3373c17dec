/*
 * Shows the stages of one rally, switching a container between a list fragment and a
 * stacked-column chart fragment that both start from the same argument bundle. The rally comes
 * from the watch cache in WatchService or from the Realm database, chosen by the isWatchData
 * extra. Penalty edits and deletion are sent to the watch over Bluetooth or written to Realm in
 * the same way. onResume reloads the rally from its source and pushes it to both fragments. The
 * broadcast receiver registration and the service binding made in onCreate are released in
 * onDestroy.
 */
package com.fenriro.b55.ui.rally.stages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.db.RallyDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.elements.HMSDialogFragment;
import com.fenriro.b55.utils.CSVRacingUtils;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.RacingUtils;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;

import java.text.SimpleDateFormat;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the dialog listener so that a penalty entered in a dialog comes back through
 * onFragmentInteraction.
 */
public class RallyStageActivity extends AppCompatActivity implements HMSDialogFragment.OnFragmentInteractionListener{
    /**
     * Submenu ids passed to selectSubmenu to decide which icon is tinted as selected.
     */
    private static final int SUBMENU_LIST = 0;
    private static final int SUBMENU_CHART = 1;

    private ImageView listImageView, chartImageView;

    private RallyStageListFragment rallyStageListFragment;
    private RallyStageChartFragment rallyStageChartFragment;

    private Rally rally;
    private int rallyPosition;
    private boolean isWatchData = false;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;


    /**
     * Public because RallyStageListAdapter casts its context to this activity and reads them;
     * onCreate overwrites both from the extras.
     */
    public boolean isDDMM = true;
    public boolean isAMPM = false;

    private BluetoothServiceConnection bluetoothServiceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rallystage);

        // Set Toolbar as Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Recover extras
        Bundle extras = getIntent().getExtras();
        // Without extras there is no rally to show, so the activity closes before any fragment,
        // receiver or binding is set up.
        if (extras == null) {
            finish();
            return;
        }

        rally = (Rally) extras.getSerializable(Constants.EXTRA_RALLY);
        rallyPosition = extras.getInt(Constants.EXTRA_RALLY_POSITION);
        isWatchData = extras.getBoolean(Constants.EXTRA_IS_WATCH);
        isDDMM = extras.getBoolean(Constants.EXTRA_IS_DDMM);
        isAMPM = extras.getBoolean(Constants.EXTRA_IS_AMPM);

        // Prepare dateTime formatter
        dateFormatter = Utils.prepareDateFormatter(isDDMM);
        timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);

        rallyStageListFragment = new RallyStageListFragment();
        // One bundle is shared by both fragments, so they start with the same rally, position and
        // date and time flags.
        Bundle bundle = new Bundle();
        bundle.putSerializable(Constants.EXTRA_RALLY, rally);
        bundle.putInt(Constants.EXTRA_RALLY_POSITION, rallyPosition);
        bundle.putBoolean(Constants.EXTRA_IS_WATCH, isWatchData);
        bundle.putBoolean(Constants.EXTRA_IS_DDMM, isDDMM);
        bundle.putBoolean(Constants.EXTRA_IS_AMPM, isAMPM);
        rallyStageListFragment = RallyStageListFragment.newInstance();
        rallyStageListFragment.setArguments(bundle);

        rallyStageChartFragment = RallyStageChartFragment.newInstance();
        rallyStageChartFragment.setArguments(bundle);

        listImageView = (ImageView) findViewById(R.id.times_submenu_imageview_list);
        chartImageView = (ImageView) findViewById(R.id.times_submenu_imageview_chart);
        ImageView exportImageView = (ImageView) findViewById(R.id.times_submenu_imageview_export);

        // On first creation the list is shown. After recreation the fragment manager has already
        // restored whatever was in the container, so only the matching icon is selected.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, rallyStageListFragment).commit();
            selectSubmenu(SUBMENU_LIST);
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof RallyStageChartFragment) {
            // The restored fragment takes the place of the new one of its kind, so updates reach it
            rallyStageChartFragment = (RallyStageChartFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            selectSubmenu(SUBMENU_CHART);
        } else {
            // Any restored fragment that is not a chart is taken as the list fragment, so
            // updateRally reaches the instance actually on screen.
            rallyStageListFragment = (RallyStageListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            selectSubmenu(SUBMENU_LIST);
        }

        listImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap replaces the container contents, so only one fragment is attached at a
                // time. The other keeps its instance and still receives rally updates.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, rallyStageListFragment).commit();
                selectSubmenu(SUBMENU_LIST);
            }
        });

        chartImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, rallyStageChartFragment).commit();
                selectSubmenu(SUBMENU_CHART);
            }
        });

        exportImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export gets the formatters built from the isDDMM and isAMPM extras, the same
                // flags the list rows use.
                CSVRacingUtils.exportRallyCSV(RallyStageActivity.this, rally, rallyPosition, isWatchData, dateFormatter, timeFormatter);
            }
        });

        // Register to LocalBroadcastManager
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.ACTION_RALLY);
        filter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, filter);

        // updatePenalty and deleteRally reach the Bluetooth service through this connection. Their
        // watch paths need the binding made below.
        bluetoothServiceConnection = new BluetoothServiceConnection(this, null);

        // Bind the service when the activity is created
        Intent serviceIntent = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binding is held until
        // onDestroy.
        bindService(serviceIntent, bluetoothServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isWatchData) {
            // Watch rallies are re-read from the cache by their list position, so edits stored by
            // updatePenalty are picked up.
            rally = WatchService.getInstance(this).getRallies().get(rallyPosition);
        } else {
            Realm realm = DB.getInstance();
            // Stored rallies are matched by the departure timestamp of the rally currently held.
            RallyDB rallyDB = realm.where(RallyDB.class).equalTo("departureTimestamp", rally.getDepartureTimestamp()).findFirst();
            // If there is no match and the rally has at least two stages, the lookup retries with
            // the departure timestamp of the second stage.
            if (rallyDB == null && rally.getStages().size() > 1) { // Fall back to the departure timestamp of the second stage
                rallyDB = realm.where(RallyDB.class).equalTo("departureTimestamp", rally.getStages().get(1).getDepartureTimestamp()).findFirst();
            }
            // When neither lookup finds a row, the rally from the extras is kept.
            if (rallyDB != null) {
                // The entity is rebuilt from the row before the Realm is closed below.
                rally = new Rally(rallyDB);
            }
            realm.close();
        }
        // The list gets the new rally directly. The chart stores it and redraws only if it is
        // visible.
        if (rally != null) {
            rallyStageListFragment.updateRally(rally);
            rallyStageChartFragment.onRallyUpdated(rally);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind the service when the activity is destroyed, if onCreate got as far as binding it
        if (bluetoothServiceConnection != null) {
            unbindService(bluetoothServiceConnection);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
    }

    @Override
    public void onFragmentInteraction(int reqCode, long penalty) {
        // The dialog reports seconds, and the rally stores milliseconds; for example, 90 becomes
        // 90000.
        long penaltyInMS = penalty * 1000;
        updatePenalty(penaltyInMS);
        if (rallyStageListFragment != null) {
            rallyStageListFragment.updatePenalty(penaltyInMS);
        }
    }

    /**
     * Tints both icons so that only the one matching submenu looks selected.
     */
    private void selectSubmenu(final int submenu){
        Utils.tintImageView(this, listImageView, submenu == SUBMENU_LIST,true, false);
        Utils.tintImageView(this, chartImageView, submenu == SUBMENU_CHART,true, false);
    }

    /**
     * Takes the penalty in milliseconds and saves it to the rally's source: the watch plus its
     * cache, or Realm.
     */
    public void updatePenalty(long penalty) {
        rally.setPenalty(penalty);
        if (isWatchData) {
            // The watch command carries whole seconds; for example, 90500 ms is cut to 90 by the
            // integer cast.
            byte[] dataValue = ServiceWriter.getDataForRallyPenaltyCommand(rallyPosition, 0xFF, (int)(rally.getPenalty() / 1000));
            CommandWrite commRallyPenalty = new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, dataValue);
            bluetoothServiceConnection.getBluetoothService().requestCommand(commRallyPenalty);
            rallyStageChartFragment.onRallyUpdated(rally);
            // The cache is updated too, so the reload in onResume keeps the new penalty.
            WatchService.getInstance(this).updateOrCreateRally(rallyPosition, rally);
        } else {
            Realm realm = DB.getInstance();
            realm.beginTransaction();

            // The query runs inside the open transaction and finds the stored row by departure
            // timestamp.
            RallyDB rallyDB = realm.where(RallyDB.class).equalTo("departureTimestamp", rally.getDepartureTimestamp()).findFirst();

            // If the penalty is edited, the name should remain the same
            rally.setName(rallyDB.getName());

            // Writes the edited rally back. The transaction is committed before the Realm is
            // closed.
            realm.copyToRealmOrUpdate(new RallyDB(rally));
            realm.commitTransaction();
            realm.close();
            // Only the chart is refreshed here; onFragmentInteraction updates the list itself.
            rallyStageChartFragment.onRallyUpdated(rally);
        }
    }

    /**
     * Watch rallies are deleted with a racing command and then dropped from the cache at the same
     * position. Stored rallies are found by departure timestamp and deleted inside a transaction.
     */
    public void deleteRally () {
        if (isWatchData) {
            byte[] dataValue = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_RALLY_DELETE, rallyPosition);
            CommandWrite commRallyReq = new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, dataValue);
            bluetoothServiceConnection.getBluetoothService().requestCommand(commRallyReq);
            WatchService.getInstance(this).deleteRally(rallyPosition);
        }
        else {
            Realm realm = DB.getInstance();
            realm.beginTransaction();
            RallyDB rallyDB = realm.where(RallyDB.class).equalTo("departureTimestamp", rally.getDepartureTimestamp()).findFirst();
            RacingUtils.deleteRally(rallyDB);
            realm.commitTransaction();
            realm.close();
        }
    }

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only active-menu broadcasts are acted on.
            if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) {
                ActiveMenu activeMenu = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);
                // When the watch reports the rally menu as active, the cached watch rallies are
                // cleared and the dashboard is opened. FLAG_ACTIVITY_CLEAR_TOP finishes the
                // activities above an existing dashboard instance.
                if (activeMenu.isRallyActive()) {
                    WatchService.getInstance(RallyStageActivity.this).clearRallies();
                    final Intent dashboardIntent = new Intent(RallyStageActivity.this,  DashboardActivity.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(dashboardIntent);
                }
            }
        }
    };
}
