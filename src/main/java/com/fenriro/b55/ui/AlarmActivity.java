/*
 * Hosts an AlarmFragment for the alarm id passed in the starting intent and relays a time chosen
 * in the time picker back to that fragment. The fragment is added only on a fresh start, so a
 * recreated activity keeps the restored one. onTimeSet finds the fragment by its container id,
 * shows the new hour and minute, and enables its synchronize button.
 */
package com.fenriro.b55.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.elements.TimePickerWithSeconds;
import com.fenriro.b55.ui.elements.TimePickerWithSecondsFragment;
import com.fenriro.b55.utils.Constants;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AlarmActivity extends AppCompatActivity implements TimePickerWithSecondsFragment.OnTimeDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if( savedInstanceState == null ) {
            // Stays 0 when the intent has no extras or lacks the key, so the fragment always
            // receives an id.
            int alarmId = 0;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                alarmId = extras.getInt(Constants.EXTRA_ALARM_ID, 0);
            }

            final AlarmFragment fragment = AlarmFragment.newInstance();
            Bundle args = new Bundle();
            // Passing the id through fragment arguments keeps it available when the system
            // recreates the fragment.
            args.putInt(Constants.EXTRA_ALARM_ID, alarmId);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //--------------------------------------------------------------------------
    //================================================================= Callback
    //--------------------------------------------------------------------------


    @Override
    public void onTimeSet(TimePickerWithSeconds view, int hourOfDay, int minute, int secondOfMinute) {
        // Get the AlarmFragment and tell it to show new values
        final AlarmFragment fragment = (AlarmFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // The lookup is null if no fragment sits in the container yet. Only hour and minute are
        // passed on; the picked seconds are dropped.
        if (fragment != null) {
            fragment.updateAlarmDisplay(hourOfDay, minute);
            fragment.enableSynchronizeButton(true);
        }
    }
}
