/*
 * Shows the children of one reg rally. A list fragment and a chart fragment both get the same
 * arguments, all taken from the launching intent's extras, and the submenu icons swap them in one
 * container. The export icon writes a CSV using date and time formatters built from the DD/MM and
 * AM/PM flags. The screen binds to BluetoothService and listens for local broadcasts, and it
 * undoes both in onDestroy. deleteRegRally removes the reg rally either from the watch or from the
 * Realm database, depending on where the data came from.
 */
package com.fenriro.b55.ui.regrally.childs;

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
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.db.RegRallyDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.utils.CSVRacingUtils;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.RacingUtils;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;

import java.text.SimpleDateFormat;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegRallyChildActivity extends AppCompatActivity {

    /** Submenu indices */
    private static final int SUBMENU_LIST = 0;
    /**
     * Submenu indices are compared in selectSubmenu to decide which icon is tinted as selected.
     */
    private static final int SUBMENU_CHART = 1;

    private RegRallyChildListFragment regRallyChildListFragment;
    private RegRallyChildChartFragment regRallyChildChartFragment;
    private BluetoothServiceConnection bluetoothServiceConnection;

    //Views
    private ImageView listImageView;
    private ImageView chartImageView;

    //Data
    private boolean isWatchData = false;
    /**
     * This is overwritten in onCreate from the extras, and Bundle.getBoolean returns false for a
     * missing key, so an absent extra leaves it false rather than the default true.
     */
    public boolean isDDMM = true;
    public boolean isAMPM = false;
    private RegRally regRally;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;
    /**
     * This is the reg rally's index in the watch's list, used by deleteRegRally to drop the cached
     * copy on the watch side.
     */
    private int regRallyPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_regrallychild);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        
		//Get data
		Bundle bundle = getIntent().getExtras();
		// Without extras there is nothing to show, so the method returns before any listener,
		// receiver or service binding is set up.
		if (bundle == null) {
			finish();
			return;
		}
		regRally = (RegRally) bundle.getSerializable(Constants.EXTRA_REGRALLY);
		regRallyPosition = bundle.getInt(Constants.EXTRA_REGRALLY_POSITION);
		isWatchData = bundle.getBoolean(Constants.EXTRA_IS_WATCH);
		isDDMM = bundle.getBoolean(Constants.EXTRA_IS_DDMM);
		isAMPM = bundle.getBoolean(Constants.EXTRA_IS_AMPM);
		
		//Prepare formatters
		dateFormatter = Utils.prepareDateFormatter(isDDMM);
		timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);
		
		//Init Fragments
		regRallyChildListFragment = new RegRallyChildListFragment();
		// A single Bundle instance is handed to both fragments, so they read identical data.
		Bundle arguments = new Bundle();
		arguments.putSerializable(Constants.EXTRA_REGRALLY, regRally);
		arguments.putInt(Constants.EXTRA_REGRALLY_POSITION, regRallyPosition);
		arguments.putBoolean(Constants.EXTRA_IS_WATCH, isWatchData);
		arguments.putBoolean(Constants.EXTRA_IS_DDMM, isDDMM);
		arguments.putBoolean(Constants.EXTRA_IS_AMPM, isAMPM);
		regRallyChildListFragment = RegRallyChildListFragment.newInstance();
		regRallyChildListFragment.setArguments(arguments);
		
        regRallyChildChartFragment = RegRallyChildChartFragment.newInstance();
        regRallyChildChartFragment.setArguments(arguments);
        
        listImageView = (ImageView) findViewById(R.id.times_submenu_imageview_list);
        chartImageView = (ImageView) findViewById(R.id.times_submenu_imageview_chart);
        ImageView exportImageView = (ImageView) findViewById(R.id.times_submenu_imageview_export);
        
        // This runs only on a fresh start; after recreation the fragment manager restores whatever
        // fragment was in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, regRallyChildListFragment).commit();
            selectSubmenu(SUBMENU_LIST);
        }
        
        listImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// replace drops whichever fragment is showing, and the tint is then moved to
				// match.
				getSupportFragmentManager().beginTransaction().replace(R.id.container, regRallyChildListFragment).commit();
	            selectSubmenu(SUBMENU_LIST);
			}
		});
        
        chartImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getSupportFragmentManager().beginTransaction().replace(R.id.container, regRallyChildChartFragment).commit();
	            selectSubmenu(SUBMENU_CHART);
			}
		});
        
        exportImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The export uses the formatters prepared above, so exported dates follow the same
				// DD/MM and AM/PM choice as the screen.
				CSVRacingUtils.exportRegRallyCSV(RegRallyChildActivity.this,regRally, isWatchData,
                        dateFormatter, timeFormatter);
			}
		});
		
		//Set receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_REGRALLY);
        intentFilter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        // The receiver is registered here and unregistered in onDestroy; onReceive acts only on
        // the active-menu action.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, intentFilter);
        
        bluetoothServiceConnection = new BluetoothServiceConnection(this, null);
        Intent intent = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE starts the service if needed; deleteRegRally later reaches it through
        // this connection.
        bindService(intent, bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
    protected void attachBaseContext(Context newBase) {
		// This wraps the context with the Calligraphy library so its custom fonts apply to this
		// screen's views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not bound when onCreate closed the screen early for want of extras
        if (bluetoothServiceConnection != null) {
            unbindService(bluetoothServiceConnection);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
    }

    /**
     * Each icon is tinted as selected only if its index matches; for example, SUBMENU_CHART (1)
     * gives list false and chart true.
     */
    private void selectSubmenu(int submenu){
        Utils.tintImageView(this, listImageView, submenu == SUBMENU_LIST, true, false);
        Utils.tintImageView(this, chartImageView, submenu == SUBMENU_CHART, true, false);
    }

    /**
     * isWatchData picks the storage to delete from: the watch through a Bluetooth command plus the
     * local watch cache, or the Realm database.
     */
    public void deleteRegRally(){

        if (isWatchData) {
            byte[] command = ServiceWriter.getDataForRacingCommand(Constants.RACING_CMD_REGRALLY_DELETE, 255);
            // This needs the service binding started in onCreate to have connected before it is
            // called.
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_COMMAND, command));

            // The cached copy is removed by position, so regRallyPosition must match the
            // watch-side list order.
            WatchService.getInstance(this).deleteRegRally(regRallyPosition);

        } else {//ANDROID DATA
            Realm realm = DB.getInstance();
            // Realm writes must happen inside a transaction; the record is matched by
            // departureTimestamp and only the first match is deleted.
            realm.beginTransaction();
            RegRallyDB regRallyDB = realm.where(RegRallyDB.class).equalTo("departureTimestamp", regRally.getDepartureTimestamp()).findFirst();
            RacingUtils.deleteRegRally(regRallyDB);
            realm.commitTransaction();

            // This closes the Realm instance obtained from DB.getInstance above.
            realm.close();
        }
    }

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Check
            if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) {
                ActiveMenu activeMenu = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);
                // When the watch reports its reg rally menu as active, the cached watch copies are
                // cleared and the dashboard is opened; FLAG_ACTIVITY_CLEAR_TOP finishes the
                // activities above the dashboard if it is already in the task.
                if (activeMenu.isRegRallyActive()){
                    //Clean all local copies
                    WatchService.getInstance(RegRallyChildActivity.this).clearRegRallies();

                    Intent dashboardIntent = new Intent(RegRallyChildActivity.this, DashboardActivity.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(dashboardIntent);

                }
            }
        }
    };
}
