/*
 * Shows one rally stage through RallySplitFragment and applies the stage edits that its dialogs
 * report: penalty, fixed time, and stage deletion. Each edit first changes the Rally object. It
 * then either sends a racing command to the watch and updates WatchService's copy, or rewrites the
 * rally in Realm, depending on the is-watch flag from the extras. The fragment's display is
 * refreshed by separate calls on the fragment. The Bluetooth service stays bound and the receiver
 * registered from onCreate to onDestroy. A broadcast reporting that the rally menu is active
 * clears WatchService's rallies and returns to the dashboard.
 */
package com.fenriro.b55.ui.rally.splits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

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
import com.fenriro.b55.ui.dialogs.RacingMultiDialogFragment;
import com.fenriro.b55.ui.elements.HMSDialogFragment;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.RacingUtils;

import io.realm.Realm;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

//------------------------------------------------------------------------------
// RALLY SPLITS ACTIVITY
//------------------------------------------------------------------------------

public class RallySplitActivity extends AppCompatActivity implements HMSDialogFragment.OnFragmentInteractionListener, RacingMultiDialogFragment.OnFragmentInteractionListener {

    // Fragment
    private RallySplitFragment mRallySplitFragment;

    // Service
    private BluetoothServiceConnection bluetoothServiceConnection;

    // Data
    private boolean isWatchData;
    /**
     * Filled from the launch intent on first creation, then from the restored fragment's arguments.
     */
    private Rally rally;
    /**
     * Index of the rally, passed in watch commands and to WatchService.
     */
    private int rallyPosition;
    /**
     * Index into rally.getStages() of the stage shown. Every edit method below uses it.
     */
    private int stagePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // View
        setContentView(R.layout.activity_standard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Fragment
        if (savedInstanceState == null) {

            // First creation: the launch extras serve both as the fragment's arguments and as this
            // activity's own state.
            mRallySplitFragment = new RallySplitFragment();

            Bundle extras = getIntent().getExtras();
            mRallySplitFragment.setArguments(extras);

            // Defaults to false, so a missing flag selects the phone (Realm) path.
            isWatchData = extras.getBoolean(Constants.EXTRA_IS_WATCH, false);

            rally = (Rally) extras.getSerializable(Constants.EXTRA_RALLY);
            rallyPosition = extras.getInt(Constants.EXTRA_RALLY_POSITION);
            stagePosition = extras.getInt(Constants.EXTRA_STAGE_POSITION);

            // The fragment is added only here. On recreation it is looked up instead.
            getSupportFragmentManager().beginTransaction().add(R.id.container, mRallySplitFragment).commit();
        } else {

            // Recreated: the fragment manager restored the fragment, whose arguments hold the
            // launch extras with the edits made since
            mRallySplitFragment = (RallySplitFragment) getSupportFragmentManager().findFragmentById(R.id.container);

            // The same keys are read as in the first-creation branch, so both paths leave the
            // fields set the same way.
            Bundle extras = mRallySplitFragment.getArguments();
            isWatchData = extras.getBoolean(Constants.EXTRA_IS_WATCH, false);

            rally = (Rally) extras.getSerializable(Constants.EXTRA_RALLY);
            rallyPosition = extras.getInt(Constants.EXTRA_RALLY_POSITION);
            stagePosition = extras.getInt(Constants.EXTRA_STAGE_POSITION);
        }

        // Receiver
        IntentFilter intentFilter = new IntentFilter();
        // The receiver below acts only on ACTION_ACTIVEMENU intents.
        intentFilter.addAction(BluetoothService.ACTION_RALLY);
        intentFilter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, intentFilter);

        // Service
        bluetoothServiceConnection = new BluetoothServiceConnection(this, null);
        // Bound for the whole activity lifetime, because the edit methods call getBluetoothService
        // whenever a dialog answers. It is unbound in onDestroy.
        bindService(new Intent(this, BluetoothService.class), bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    //------------------------------------------------------------------------------
    // OVERRIDE
    //------------------------------------------------------------------------------

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Service
        unbindService(bluetoothServiceConnection);
        // Mirrors the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
    }

    //------------------------------------------------------------------------------
    // HMS DIALOG FRAGMENT INTERACTION LISTENER
    //------------------------------------------------------------------------------

    @Override
    public void onFragmentInteraction(int requestCode, long time) {

        // requestCode is not used. The stage's kind decides what the value means: a fixed-time
        // stage only offers the fixed-time dialog, and a split stage only offers the penalty
        // dialog.
        if (mRallySplitFragment != null) {

            // The dialog reports whole seconds, and the edit methods expect milliseconds. For
            // example, 90 s becomes 90000 ms.
            long timeMS = time * 1000;

            // Split Time
            if (rally.getStages().get(stagePosition).isFixedTime()) {

                // Fixed Time
                updateFixedTime(timeMS);
                // This activity saves the value, and the fragment only redraws it.
                mRallySplitFragment.updateFixedTime(timeMS);
            } else {

                // Penalty
                updatePenalty(timeMS);
                // The penalty is saved first, then the fragment recomputes its penalty and total
                // texts.
                mRallySplitFragment.updatePenalty(timeMS);
            }
        }
    }

    //------------------------------------------------------------------------------
    // DIALOG FRAGMENT INTERACTION LISTENER
    //------------------------------------------------------------------------------

    @Override
    public void onButtonClicked(int rank) {

        // The last stage dialog has no delete choice
        if (rally.getStages().size() == 1) {
            // With one stage, the dialog offers only [fixed time, cancel]. The shift maps it onto
            // the three-choice order [delete, fixed time, cancel]: tapping fixed time gives rank 0
            // → 1, and cancel gives 1 → 2, which matches no case.
            rank++;
        }

        switch (rank) {
            case 0:
                // DELETE
                deleteStage();
                // The stage no longer exists, so the screen closes.
                finish();
                break;
            // Converting a split stage starts it at a zero fixed time, saved before the fragment
            // switches its layout.
            case 1:
                // FIXEDTIME
                updateFixedTime(0);
                if (mRallySplitFragment != null) {
                    mRallySplitFragment.switchToFixedTime();
                }
                break;
        }
    }

    /**
     * Cancelling the choice dialog changes nothing.
     */
    @Override
    public void onDialogCanceled() {

    }

    //------------------------------------------------------------------------------
    // BLUETOOTH BROADCAST
    //------------------------------------------------------------------------------

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The ACTION_RALLY intents that this receiver also gets are ignored.
            if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) {

                ActiveMenu activeMenu = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);

                if (activeMenu.isRallyActive()) {

                    // The cached watch rallies are cleared before leaving, because the watch
                    // reports its rally menu in use.
                    WatchService.getInstance(RallySplitActivity.this).clearRallies();
                    Intent intentDashboard = new Intent(RallySplitActivity.this, DashboardActivity.class);
                    // CLEAR_TOP finishes the activities above an existing dashboard in the task,
                    // this one included.
                    intentDashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentDashboard);
                }
            }
        }
    };

    /**
     * Delete Stage
     */
    public void deleteStage() {

        // Watch path: the delete command is built from the current positions before the stage is
        // removed locally, so both sides refer to the same stage.
        if (isWatchData) {
            // Watch
            byte[] data = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_RALLYSTAGE_DELETE, rallyPosition, stagePosition);

            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));

            // Set data
            rally.getStages().remove(stagePosition);

            // Replaces WatchService's copy at rallyPosition with the rally minus the removed
            // stage.
            WatchService.getInstance(this).updateOrCreateRally(rallyPosition, rally);
        } else {
            // Phone
            Realm realm = DB.getInstance();

            // The lookup, the deletion and the rewrite run inside one Realm transaction.
            realm.beginTransaction();

            // Delete Rally
            RallyDB rallyDB = realm.where(RallyDB.class).equalTo("departureTimestamp", rally.getDepartureTimestamp()).findFirst();
            // The stored rally is found by its departure timestamp and deleted through
            // RacingUtils. The edited rally is then written back in full.
            RacingUtils.deleteRally(rallyDB);

            // Set data
            rally.getStages().remove(stagePosition);

            // Save Rally
            realm.copyToRealmOrUpdate(new RallyDB(rally));

            realm.commitTransaction();
            // Closes the instance obtained from DB.getInstance after the commit.
            realm.close();
        }
    }

    /**
     * Update Penalty
     *
     * @param penalty (ms)
     */
    public void updatePenalty(long penalty) {

        // The model is updated before branching, so both paths save the new value.
        rally.getStages().get(stagePosition).setPenalty(penalty);

        // The watch command takes whole seconds: penalty / 1000 is truncated to int. For example,
        // 90500 ms is sent as 90.
        if (isWatchData) {
            // Watch
            byte[] data = ServiceWriter.getDataForRallyPenaltyCommand(rallyPosition, stagePosition, (int) (penalty / 1000));

            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));

            // Keeps WatchService's cached rally in step with what was sent.
            WatchService.getInstance(this).updateOrCreateRally(rallyPosition, rally);
        } else {
            // Phone
            Realm realm = DB.getInstance();

            realm.beginTransaction();
            // The whole rally is rewritten, not only the changed stage.
            realm.copyToRealmOrUpdate(new RallyDB(rally));
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Update FixedTime
     *
     * @param fixedtime (ms)
     */
    public void updateFixedTime(long fixedtime) {

        // Same flow as updatePenalty, with the fixed time stored on the stage.
        rally.getStages().get(stagePosition).setFixedTime(fixedtime);

        if (isWatchData) {
            // Watch
            byte[] data = ServiceWriter.getDataForRallyFixedTimeCommand(rallyPosition, stagePosition, (int) (fixedtime / 1000));

            // Sent in whole seconds: fixedtime / 1000 is truncated to int.
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, data));

            WatchService.getInstance(this).updateOrCreateRally(rallyPosition, rally);
        } else {
            // Phone
            Realm realm = DB.getInstance();

            realm.beginTransaction();
            // Writes the full rally, including the changed stage.
            realm.copyToRealmOrUpdate(new RallyDB(rally));
            realm.commitTransaction();
            realm.close();
        }
    }
}
