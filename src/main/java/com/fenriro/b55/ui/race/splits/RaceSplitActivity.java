/*
 * Hosts RaceSplitFragment in the standard toolbar layout. From onCreate to onDestroy it listens
 * for ACTION_ACTIVEMENU broadcasts, so it keeps listening even while in the background. When a
 * broadcast reports race mode active, it clears the cached watch races and starts the dashboard.
 */
package com.fenriro.b55.ui.race.splits;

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
import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.ui.DashboardActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the splits of one race lap. The launch extras (EXTRA_RACE, EXTRA_IS_WATCH,
 * EXTRA_RACE_POSITION, EXTRA_LAP_POSITION) become RaceSplitFragment's arguments.
 */
public class RaceSplitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_standard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only on first creation: after a recreation the fragment manager restores the fragment,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            RaceSplitFragment raceSplitFragment = new RaceSplitFragment();
            raceSplitFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, raceSplitFragment).commit();
        }

        // Registered here and unregistered in onDestroy, like the other race screens.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        // Registering in onCreate rather than onResume keeps the receiver active while another
        // screen covers this one.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, intentFilter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
    }

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When race mode becomes active on the watch, the cached watch races are dropped and
            // the dashboard is brought back; CLEAR_TOP removes this screen from the stack.
            if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) {
                ActiveMenu activeMenu = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);
                // Only the race-active state acts; any other menu state is ignored and this screen
                // stays.
                if (activeMenu.isRaceActive()) {
                    // The cached watch races are cleared before the dashboard is started.
                    WatchService.getInstance(RaceSplitActivity.this).clearRaces();
                    Intent intentDashboard = new Intent(RaceSplitActivity.this, DashboardActivity.class);
                    intentDashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentDashboard);
                }
            }
        }
    };
}
