/*
 * Hosts RaceSettingsFragment in the standard toolbar layout, passing it this activity's intent
 * extras as arguments, and forwards lap lengths chosen in KMDialogFragment to that fragment.
 */
package com.fenriro.b55.ui.race.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.elements.KMDialogFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RaceSettingsActivity extends AppCompatActivity implements KMDialogFragment.OnFragmentInteractionListener
{
    private RaceSettingsFragment raceSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The fragment is created only on first creation. After recreation the field takes the
        // fragment that the fragment manager restored, so dialog results still reach it.
        if (savedInstanceState == null)
        {
            raceSettingsFragment = new RaceSettingsFragment();
            raceSettingsFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, raceSettingsFragment).commit();
        }
        else
        {
            raceSettingsFragment = (RaceSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with Calligraphy so views inflated by this activity get its font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Receives the dialog result; the long distance is cast to int, and miles are chosen only when
     * the unit equals UNIT_MI.
     */
    @Override
    public void onFragmentInteraction(long distance, int distanceUnit)
    {
        if (raceSettingsFragment != null)
        {
            raceSettingsFragment.updateLapLength((int) distance, distanceUnit == KMDialogFragment.UNIT_MI);
        }
    }
}
