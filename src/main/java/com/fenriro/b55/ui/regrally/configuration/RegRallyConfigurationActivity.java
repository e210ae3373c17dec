/*
 * Hosts RegRallyConfigurationFragment in the standard toolbar layout, giving it the launching
 * intent's extras as arguments, and passes time picks from HMSDialogFragment on to it. The base
 * context is wrapped by Calligraphy so that its fonts apply to this activity.
 */
package com.fenriro.b55.ui.regrally.configuration;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.elements.HMSDialogFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegRallyConfigurationActivity extends AppCompatActivity implements HMSDialogFragment.OnFragmentInteractionListener {

    private RegRallyConfigurationFragment mRegRallyConfigurationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_standard);

        // SetUp TOOLBAR
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragment is added only on first creation; on recreation the field takes the restored one.
        if (savedInstanceState == null) {
            mRegRallyConfigurationFragment = new RegRallyConfigurationFragment();

            // Getting parameters passed by parent activity
            mRegRallyConfigurationFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mRegRallyConfigurationFragment)
                    .commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so it is
            // looked up by container id instead of being added twice.
            mRegRallyConfigurationFragment = (RegRallyConfigurationFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onFragmentInteraction(int childIndex, long time) {
        // A callback that arrives before the field is set is ignored.
        if (mRegRallyConfigurationFragment != null) {
            // The dialog's value is multiplied by 1000 before it is passed on, so 90 becomes
            // 90000.
            mRegRallyConfigurationFragment.updateChild(childIndex, time * 1000);
        }
    }

}
