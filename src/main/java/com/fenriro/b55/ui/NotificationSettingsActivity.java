package com.fenriro.b55.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenriro.b55.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts NotificationSettingsFragment in the standard layout. The launch extras (the watch's
 * NotificationSettings under EXTRA_NOTIFICATIONSETTINGS) become the fragment's arguments.
 */
public class NotificationSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_standard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // After a recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            NotificationSettingsFragment fragment = new NotificationSettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
