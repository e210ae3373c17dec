/*
 * Hosts the rally settings fragment inside the standard toolbar layout and gives it the launch
 * intent's extras as its arguments. The fragment is added only on first creation, because on
 * recreation the fragment manager restores it. The base context is wrapped through Calligraphy.
 */
package com.fenriro.b55.ui.rally.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenriro.b55.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

//------------------------------------------------------------------------------
// RALLY SETTINGS ACTIVITY
//------------------------------------------------------------------------------

public class RallySettingsActivity extends AppCompatActivity {

    // Fragment
    private RallySettingsFragment rallySettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // View
        setContentView(R.layout.activity_standard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Fragment
        if (savedInstanceState == null) {
            // Without the savedInstanceState check, a recreated activity would add a second
            // fragment on top of the restored one.
            rallySettingsFragment = new RallySettingsFragment();
            // The fragment reads the serialized racing settings from these arguments and finishes
            // this activity when they are missing.
            rallySettingsFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, rallySettingsFragment).commit();
        }
    }

    //------------------------------------------------------------------------------
    // OVERRIDE
    //------------------------------------------------------------------------------

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap has to happen before super receives the context, so views inflated later go
        // through Calligraphy's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
