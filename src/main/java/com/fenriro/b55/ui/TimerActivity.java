/*
 * Hosts TimerFragment in the standard toolbar layout and passes times picked in the seconds picker
 * dialog on to that fragment.
 */
package com.fenriro.b55.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.elements.TimePickerWithSeconds;
import com.fenriro.b55.ui.elements.TimePickerWithSecondsFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TimerActivity extends AppCompatActivity implements TimePickerWithSecondsFragment.OnTimeDialogListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // After recreation the fragment manager restores the existing fragment, so adding one only
        // on first creation avoids a second copy.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new TimerFragment()).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated in this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onTimeSet(TimePickerWithSeconds view, int hour, int minute, int second)
    {
        // Looks up the fragment by its container. When it exists, the new time is shown and the
        // synchronize button is enabled so the time can be written.
        TimerFragment fragment = (TimerFragment)getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null)
        {
            fragment.updateTimer(hour, minute, second);
            fragment.enableSynchronizeButton(true);
        }
    }
}
