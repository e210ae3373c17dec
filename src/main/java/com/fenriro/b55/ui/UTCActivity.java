/*
 * Hosts UTCFragment in a toolbar layout and passes back the time chosen in the
 * TimePickerWithSeconds dialog, which the fragment opens and whose listener callback lands here.
 * The base context is wrapped with Calligraphy before the activity uses it.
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

/**
 * Screen to configure the meta UTC
 * 
 */
public class UTCActivity extends AppCompatActivity implements TimePickerWithSecondsFragment.OnTimeDialogListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_standard);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new UTCFragment()).commit();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public void onTimeSet(TimePickerWithSeconds timePicker, int hour, int minute, int second) {
		UTCFragment fragment = (UTCFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		// Nothing happens if no fragment occupies the container.
		if (fragment != null) {
			fragment.updateUtc(hour, minute, second);
			fragment.enableSynchronizeButton(true);
		}
	}
}
