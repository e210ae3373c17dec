/*
 * Hosts the regularity-rally settings fragment in the standard toolbar layout and passes it the
 * launching intent's extras as its arguments. The base context is wrapped with Calligraphy so its
 * views get that library's font handling.
 */
package com.fenriro.b55.ui.regrally.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenriro.b55.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * REGULARITY RALLY SETTINGS
 */
public class RegRallySettingsActivity extends AppCompatActivity {

    private RegRallySettingsFragment regRallySettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only a fresh start adds the fragment. After recreation the fragment manager restores the
        // existing one, and adding it again would stack a second copy; in that case the field
        // stays null.
        if (savedInstanceState == null) {
            regRallySettingsFragment = new RegRallySettingsFragment();
            regRallySettingsFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.container, regRallySettingsFragment).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
