/*
 * Hosts a SynchronizationFragment under a toolbar, wraps the context with Calligraphy for its font
 * attributes, and passes Back to the fragment's confirmSynchronization(true) instead of closing.
 */
package com.fenriro.b55.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenriro.b55.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SynchronizationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The fragment is added only on first creation. After recreation, the fragment manager
        // restores the existing one, so no duplicate is stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SynchronizationFragment())
                    .commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        final SynchronizationFragment syncFragment = (SynchronizationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);

        if (syncFragment != null) {
            // super.onBackPressed is not called, so this method never closes the activity itself.
            syncFragment.confirmSynchronization(true);
        }
    }
}
