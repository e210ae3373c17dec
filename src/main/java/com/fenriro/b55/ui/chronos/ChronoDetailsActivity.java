/*
 * Shows one stored run in detail. onCreate reads the run's start timestamp and lap-timer flag from
 * the intent extras, loads the matching RunDB through Realm and wraps it in a Run. Each of the
 * run's chronos and its summaries are then pushed into a new list fragment and a new chart
 * fragment while both are still detached. The list fragment is shown first. The list and chart
 * icons swap fragments in R.id.container and retint themselves, and the export icon writes the run
 * to CSV. The Realm instance opened in onCreate stays open until onDestroy closes it.
 */
package com.fenriro.b55.ui.chronos;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Chrono;
import com.fenriro.b55.entities.ChronoSummaryStart;
import com.fenriro.b55.entities.Run;
import com.fenriro.b55.entities.RunDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.utils.CSVUtils;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;

import java.text.SimpleDateFormat;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChronoDetailsActivity extends AppCompatActivity {
	/**
	 * Submenu ids, used only by selectSubmenu to decide which icon is tinted as selected.
	 */
	private static final int SUBMENU_LIST = 0;
	private static final int SUBMENU_CHART = 1;

	private ChronoWatchListFragment chronosListFragment;
	private ChronoUnstackedChartFragment chronosChartFragment;

	private ImageView listImageView;
	private ImageView chartImageView;

	private Realm realm;

	private Run currentRun;

	private SimpleDateFormat dateFormatter;
	private SimpleDateFormat timeFormatter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are read without a null check, so the activity must be started with an intent
		// carrying them, as ChronoPhoneListFragment does.
		Bundle args = getIntent().getExtras();
		boolean isLaptimer = args.getBoolean(Constants.EXTRA_CHRONO_IS_LAPTIMER);

		// The lap-timer flag picks the layout and is also used as a query filter below.
		setContentView(isLaptimer ? R.layout.activity_laptimer : R.layout.activity_chronoadd);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		realm = Realm.getInstance(DB.getRealmConfiguration());

		findViewById(R.id.times_layout_menu_buttons).setVisibility(View.GONE);
		chronosListFragment = ChronoWatchListFragment.newInstance();
		chronosChartFragment = ChronoUnstackedChartFragment.newInstance();

		findViewById(R.id.times_button_settings).setVisibility(View.GONE);
		listImageView = (ImageView) findViewById(R.id.times_submenu_imageview_list);
		chartImageView = (ImageView) findViewById(R.id.times_submenu_imageview_chart);
		ImageView exportImageView = (ImageView) findViewById(R.id.times_submenu_imageview_export);

		// This runs on a recreation too: the prepared list then takes the place of the fragment the
		// fragment manager restored, which holds no run.
		long runStartTimestamp = args.getLong(Constants.EXTRA_RUN_STARTTIMESTAMP);

		boolean isDDMM = args.getBoolean(Constants.EXTRA_IS_DDMM);
		boolean isAMPM = args.getBoolean(Constants.EXTRA_IS_AMPM);
		// Both formatters are built once and kept in fields for the CSV export click.
		timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);
		dateFormatter = Utils.prepareDateFormatter(isDDMM);
		// The RunDB lookup and the Run built from it both happen inside one write transaction. The
		// run is matched on both the lap-timer flag and the start timestamp.
		realm.beginTransaction();
		RunDB realmObject = realm.where(RunDB.class)
				.equalTo("isLapTimer", isLaptimer)
				.equalTo("startTimestamp", runStartTimestamp)
				.findFirst();
		currentRun = new Run(realmObject);
		realm.commitTransaction();

		// The same Bundle instance, now marked as details mode, goes to both fragments.
		args.putBoolean(Constants.EXTRA_CHRONO_IS_DETAILS, true);
		chronosListFragment.setArguments(args);
		chronosChartFragment.setArguments(args);

		// Chronos are fed in the run's stored order before any fragment transaction, so the
		// fragments receive the data while still detached.
		for (Chrono chrono : currentRun.getChronos()) {
			chronosListFragment.onChronoAdded(chrono);
			chronosChartFragment.onChronoAdded(chrono);
		}

		chronosListFragment.onChronoSummaryTotal(currentRun.getChronoSummaryTotal());
		// The start timestamp is integer-divided by 1000, which drops the remainder, e.g. 1500
		// becomes 1.
		chronosListFragment.onChronoSummaryStart(new ChronoSummaryStart(currentRun.isLapTimer(), currentRun.getStartTimestamp() / 1000L));
		chronosListFragment.onChronoSummaryDistance(currentRun.getChronoSummaryDistance());
		// The chart fragment gets only the total. The start and distance summaries go to the list
		// alone.
		chronosChartFragment.onChronoSummaryTotal(currentRun.getChronoSummaryTotal());

		getSupportFragmentManager().beginTransaction().replace(R.id.container, chronosListFragment).commit();
		selectSubmenu(SUBMENU_LIST);


		// Submenu
		listImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSupportFragmentManager().beginTransaction().replace(R.id.container, chronosListFragment).commit();
				selectSubmenu(SUBMENU_LIST);
			}
		});

		chartImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentRun != null) {
					getSupportFragmentManager().beginTransaction().replace(R.id.container, chronosChartFragment).commit();
					selectSubmenu(SUBMENU_CHART);
				}
			}
		});

		exportImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CSVUtils.exportChronoWatchCSV(ChronoDetailsActivity.this, currentRun, dateFormatter, timeFormatter);
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the Realm instance opened in onCreate.
		realm.close();
	}

	private void selectSubmenu(int selection) {
		// Each icon is tinted as selected only when the id matches it, so for the two submenu ids
		// exactly one icon is highlighted.
		Utils.tintImageView(ChronoDetailsActivity.this, listImageView, selection == SUBMENU_LIST, true, false);
		Utils.tintImageView(ChronoDetailsActivity.this, chartImageView, selection == SUBMENU_CHART, true, false);
	}
}
