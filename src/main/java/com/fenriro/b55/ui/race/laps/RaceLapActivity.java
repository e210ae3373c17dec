/*
 * Shows the laps of one race and lets the user switch a container between a lap list fragment and
 * a lap chart fragment, export the race as CSV, change its length or delete it. The race, its
 * position and the display flags arrive as intent extras, and one bundle carrying them is handed
 * to both fragments. Length edits and deletes take one of two paths chosen by isWatchData: a
 * Bluetooth command plus the WatchService cache, or the Realm record matched by departure
 * timestamp. The activity binds to BluetoothService and listens for local broadcasts; when the
 * watch reports an active race it clears the cached races and returns to the dashboard.
 */
package com.fenriro.b55.ui.race.laps;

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
import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.db.RaceDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.elements.KMDialogFragment;
import com.fenriro.b55.utils.CSVRacingUtils;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.RacingUtils;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;

import java.text.SimpleDateFormat;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the KMDialogFragment listener so the distance chosen in that dialog reaches
 * onFragmentInteraction.
 */
public class RaceLapActivity extends AppCompatActivity implements KMDialogFragment.OnFragmentInteractionListener
{
    /**
     * Ids passed to selectSubmenu to choose which submenu icon is tinted as active.
     */
    private static final int SUBMENU_LIST = 0;
    private static final int SUBMENU_CHART = 1;

    /**
     * Overwritten from the extras in onCreate, so these defaults stand only before that runs.
     */
    public boolean isDDMM = true;
    public boolean isAMPM = false;
    private boolean isWatchData = false;

    private Race race;
    /**
     * Position of the race on the watch; it goes into the length and delete commands and into the
     * WatchService calls.
     */
    private int racePosition;

    private BluetoothServiceConnection bluetoothServiceConnection;
    private SimpleDateFormat dateFormatter, timeFormatter;

    private RaceLapListFragment raceLapListFragment;
    private RaceLapChartFragment raceLapChartFragment;

    private ImageView listImageView, chartImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_racelap);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no race to show, so the activity closes before any fragment,
        // receiver or service binding is set up.
        if (extras == null)
        {
            finish();
            return;
        }
        race = (Race) extras.getSerializable(Constants.EXTRA_RACE);
        racePosition = extras.getInt(Constants.EXTRA_RACE_POSITION);
        isWatchData = extras.getBoolean(Constants.EXTRA_IS_WATCH);
        isDDMM = extras.getBoolean(Constants.EXTRA_IS_DDMM);
        isAMPM = extras.getBoolean(Constants.EXTRA_IS_AMPM);

        // These formatters are used only by the CSV export below.
        dateFormatter = Utils.prepareDateFormatter(isDDMM);
        timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);

        // One bundle is shared by both fragments, so the list and the chart are built from the
        // same race and flags.
        Bundle bundle = new Bundle();
        bundle.putSerializable(Constants.EXTRA_RACE, race);
        bundle.putInt(Constants.EXTRA_RACE_POSITION, racePosition);
        bundle.putBoolean(Constants.EXTRA_IS_WATCH, isWatchData);
        bundle.putBoolean(Constants.EXTRA_IS_DDMM, isDDMM);
        bundle.putBoolean(Constants.EXTRA_IS_AMPM, isAMPM);
        raceLapListFragment = RaceLapListFragment.newInstance();
        raceLapListFragment.setArguments(bundle);
        raceLapChartFragment = RaceLapChartFragment.newInstance();
        raceLapChartFragment.setArguments(bundle);

        listImageView = (ImageView) findViewById(R.id.times_submenu_imageview_list);
        chartImageView = (ImageView) findViewById(R.id.times_submenu_imageview_chart);
        ImageView exportImageView = (ImageView) findViewById(R.id.times_submenu_imageview_export);

        // The fields hold the fragments made above, so on a recreation too the list takes the
        // place of the fragment the fragment manager restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, raceLapListFragment)
                .commit();
        // Tints the list icon to match the fragment shown first.
        selectSubmenu(SUBMENU_LIST);
        listImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, raceLapListFragment)
                        .commit();
                selectSubmenu(SUBMENU_LIST);
            }
        });
        chartImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, raceLapChartFragment)
                        .commit();
                selectSubmenu(SUBMENU_CHART);
            }
        });
        exportImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CSVRacingUtils.exportRaceCSV(RaceLapActivity.this, race, racePosition, isWatchData, dateFormatter,
                        timeFormatter);
            }
        });

        // Both actions are registered, but the receiver below acts only on ACTION_ACTIVEMENU.
        IntentFilter bluetoothBroadcastFilter = new IntentFilter();
        bluetoothBroadcastFilter.addAction(BluetoothService.ACTION_RACE);
        bluetoothBroadcastFilter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, bluetoothBroadcastFilter);

        // Prepare bluetooth communication
        bluetoothServiceConnection = new BluetoothServiceConnection(RaceLapActivity.this, null);
        // updateLength and deleteRace reach the service through this connection, so they depend on
        // this binding having been made.
        Intent bindIntent = new Intent(this, BluetoothService.class);
        bindService(bindIntent, bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * This method is overridden to support Calligraphy library
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Cleanup before closing or rotating
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Never bound when onCreate finished early for want of extras.
        if (bluetoothServiceConnection != null)
            unbindService(bluetoothServiceConnection);
        // Matches the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
    }

    /**
     * Passes true only for the icon whose id equals selected, so one icon shows as active and the
     * other as inactive.
     */
    private void selectSubmenu(int selected)
    {
        Utils.tintImageView(RaceLapActivity.this, listImageView, selected == SUBMENU_LIST, true, false);
        Utils.tintImageView(RaceLapActivity.this, chartImageView, selected == SUBMENU_CHART, true, false);
    }

    /**
     * Changes the race in memory first, then persists it either to the watch and the WatchService
     * cache or to Realm, and refreshes the chart in both cases; the list fragment is refreshed
     * separately by onFragmentInteraction.
     */
    public void updateLength(int length, boolean isMiles)
    {
        race.setLength(length);
        race.setMiles(isMiles);

        if (isWatchData) {
            // The command is built from the race fields just set, so the watch receives the new
            // length and unit together.
            byte[] lengthCommand = ServiceWriter.getDataForRaceLengthCommand(racePosition, race.getLength(), race.isMiles());
            bluetoothServiceConnection.getBluetoothService().requestCommand(
                    new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, lengthCommand));

            raceLapChartFragment.onRaceUpdated(race);
            WatchService.getInstance(this).updateOrCreateRace(racePosition, race);
        } else {
            Realm realm = DB.getInstance();
            realm.beginTransaction();
            // The stored record is found by departure timestamp, and its name is copied onto the
            // race so the rebuilt record below carries the stored name.
            RaceDB raceDB = realm.where(RaceDB.class).equalTo("departureTimestamp", race.getDepartureTimestamp()).findFirst();

            race.setName(raceDB.getName());

            RaceDB updatedRace = new RaceDB(race);
            // Realm writes the rebuilt record, updating an existing object with the same primary
            // key instead of adding one.
            realm.copyToRealmOrUpdate(updatedRace);
            realm.commitTransaction();
            realm.close();

            raceLapChartFragment.onRaceUpdated(race);
        }
    }

    /**
     * Removes the race from its source: on the watch by a delete command for racePosition plus
     * removal from the WatchService cache, otherwise by deleting the matching Realm record inside
     * a transaction.
     */
    public void deleteRace()
    {
        // send delete command
        if (isWatchData)
        {
            byte[] deleteRaceCommand = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_RACE_DELETE, racePosition);
            bluetoothServiceConnection.getBluetoothService().requestCommand(
                    new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, deleteRaceCommand));

            WatchService.getInstance(this).deleteRace(racePosition);
        }
        else
        {
            Realm realm = DB.getInstance();
            realm.beginTransaction();
            RaceDB raceDB = realm.where(RaceDB.class).equalTo("departureTimestamp", race.getDepartureTimestamp()).findFirst();
            // The Realm lookup uses the same departure timestamp key as updateLength.
            RacingUtils.deleteRace(raceDB);
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Receiver for Bluetooth Broadcast Intents
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(BluetoothService.ACTION_ACTIVEMENU))
            {
                ActiveMenu activeMenu = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);
                // When the watch reports race mode as active, the cached races are cleared and the
                // dashboard is started with CLEAR_TOP, which removes activities above it in the
                // task if it is already there.
                if (activeMenu.isRaceActive())
                {
                    WatchService.getInstance(RaceLapActivity.this).clearRaces();
                    Intent upIntent = new Intent(RaceLapActivity.this, DashboardActivity.class);
                    upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                }

            }
        }
    };

    @Override
    public void onFragmentInteraction(long distance, int distanceUnit)
    {
        // The dialog gives a long distance; it is narrowed to the int length the race stores.
        int length = (int) distance;
        // unit 1 means miles
        boolean miles = distanceUnit == KMDialogFragment.UNIT_MI;

        updateLength(length, miles);
        // updateLength has already refreshed the chart; the list fragment needs its own update to
        // show the new length.
        if (raceLapListFragment != null)
            raceLapListFragment.updateRaceLength(length, miles);
    }
}
