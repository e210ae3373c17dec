/*
 * Shows a ChronoAddSettingsFragment in the standard layout's container, with the toolbar as the
 * action bar and the context wrapped by Calligraphy.
 */
package com.fenriro.b55.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenriro.b55.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChronoAddSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Adding the fragment only on first creation avoids a duplicate after a restore, when the
        // fragment manager brings back the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ChronoAddSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
