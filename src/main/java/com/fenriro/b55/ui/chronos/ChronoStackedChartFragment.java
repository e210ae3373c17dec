/*
 * Draws the stored runs as a horizontally scrolling stacked column chart, with one column per run
 * split into segments between its chrono times. RunListener callbacks only edit mRuns. The chart
 * is rebuilt from mRuns in generateChart, which runs on each onResume, so edits made while resumed
 * appear only after the next resume. generateChart first fixes the y range from the longest run,
 * then addRunToChart appends a column and an x-axis label for each run.
 */
package com.fenriro.b55.ui.chronos;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Chrono;
import com.fenriro.b55.entities.ChronoSummaryTotal;
import com.fenriro.b55.entities.Run;
import com.fenriro.b55.ui.interfaces.RunListener;
import com.fenriro.b55.utils.ChartCommon;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

public class ChronoStackedChartFragment extends Fragment implements RunListener {
	/**
	 * Synchronized wrapper. generateChart also locks on it while iterating, because the wrapper
	 * does not lock iterators.
	 */
	private final List<Run> mRuns = Collections.synchronizedList(new ArrayList<Run>());
	private Typeface mTypeface;

	private ColumnChartView mBarChart;
	private ColumnChartData mData = new ColumnChartData();

	private boolean mIsLaptimer;
	/**
	 * Only ever raised, never reset in this class.
	 */
	private float mYMaxValue = 0;

	public static ChronoStackedChartFragment newInstance() {
		return new ChronoStackedChartFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTypeface = Typeface.createFromAsset(getContext().getAssets(), ChartCommon.FONT);
		mIsLaptimer = getArguments().getBoolean(Constants.EXTRA_CHRONO_IS_LAPTIMER, false);

		View view = inflater.inflate(R.layout.fragment_graph, container, false);
		TextView textViewTitle = (TextView) view.findViewById(R.id.textView_type);
		textViewTitle.setText(mIsLaptimer ? R.string.laptimer_phone_chart_title : R.string.chronoadd_phone_chart_title);

		mBarChart = (ColumnChartView) view.findViewById(R.id.chart);

		// A fresh ColumnChartData replaces the initial one each time the view is created. It is
		// stacked with base 0, so a column's segments pile up from zero.
		mData = new ColumnChartData();
		mData.setStacked(true);
		mData.setBaseValue(0);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		generateChart();
	}

	private void generateChart() {
		synchronized (mRuns) {
			mData.getColumns().clear();
			// Clearing the x axis makes addRunToChart build a new one for the first run, so labels
			// do not accumulate across calls.
			mData.setAxisXBottom(null);
			// Automatic viewport calculation is off. ChartCommon.adaptViewPort sets the viewport
			// at the end, once data and axes are in place.
			mBarChart.setViewportCalculationEnabled(false);

			// Calculate y max
			for (Run run : mRuns) {
				// Overflowed runs count as 0, so they never set the y range.
				float duration = run.isOverflow() ? 0 : run.getDuration();
				if (duration > mYMaxValue) {
					mYMaxValue = duration;
				}
			}

			// Add all runs to chart
			for (Run run : mRuns) {
				addRunToChart(run);
			}

			// Configure chart
			mBarChart.setColumnChartData(mData);
			mBarChart.setZoomEnabled(false);
			mBarChart.setScrollEnabled(true);
			mBarChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
			mBarChart.setPadding(0, 0, 0, ChartCommon.X_AXE_MARGIN);

			// Configure y axis
			mData.setAxisYLeft(ChartCommon.createYAxis(mYMaxValue, true, true, mTypeface));

			// Last configuration
			ChartCommon.adaptViewPort(mBarChart);
		}
	}

	private void addRunToChart(@NonNull Run run) {
		List<Column> columns = mData.getColumns();
		List<SubcolumnValue> values = new ArrayList<>();

		int mainColor = ContextCompat.getColor(getContext(), R.color.main_color);
		if (run.isOverflow()) {
			// An overflowed run gets a single zero-height segment, which keeps its column and
			// label slot.
			values.add(new SubcolumnValue(0, mainColor));
		} else {
			if (run.getChronos() != null && run.getChronos().size() > 0) {
				float largestTime = 0;
				for (Chrono chrono : run.getChronos()) {
					float currentTime = Utils.convertTimeInSeconds(
							chrono.getHour(),
							chrono.getMinute(),
							chrono.getSecond(),
							chrono.getHundredth());
					// For a chronometer, times are cumulative and largestTime trails the previous
					// one, so splits 10 and 25 with a total of 40 give segments 10, 15 and 15. For
					// a lap timer largestTime stays 0, so each lap time is its own segment.
					float duration = currentTime - largestTime;
					values.add(new SubcolumnValue(duration, mainColor));
					if (!mIsLaptimer) {
						largestTime = currentTime;
					}
				}

				if (!mIsLaptimer) {
					ChronoSummaryTotal total = run.getChronoSummaryTotal();
					float finalTime = Utils.convertTimeInSeconds(
							total.getHour(),
							total.getMinute(),
							total.getSecond(),
							total.getHundredth());
					float finalDuration = finalTime - largestTime;
					values.add(new SubcolumnValue(finalDuration, mainColor));
				}

			} else {
				// Without chronos, the whole duration is a single segment.
				values.add(new SubcolumnValue(run.getDuration(), mainColor));
			}
		}
		columns.add(new Column(values));
		Axis xAxis = mData.getAxisXBottom();
		if (xAxis == null) {
			xAxis = new Axis();
			xAxis.setAutoGenerated(false);
			xAxis.setTypeface(mTypeface);
			xAxis.setTextColor(Color.WHITE);
			mData.setAxisXBottom(xAxis);
		}

		// The x position is the run's index in mRuns, found by equals. The label is that index
		// plus one, padded to two digits, e.g. index 2 is labelled with "03".
		xAxis.getValues().add(new AxisValue(mRuns.indexOf(run))
						.setLabel(String.format(
								getString(R.string.chrono_phone_format),
								String.format("%02d", (mRuns.indexOf(run) + 1))
						))
		);
	}

	@Override
	public void onRunsLoaded(List<Run> runs) {
		mRuns.clear();
		// Columns are cleared but not redrawn here; generateChart rebuilds them.
		mData.getColumns().clear();
		mRuns.addAll(runs);
	}

	@Override
	public void onRunSaved(Run run) {
		mRuns.add(run);
	}

	@Override
	public void onRunDeleted(Run run) {
		mRuns.remove(run);
	}

	@Override
	public void onAllDeleted() {
		mRuns.clear();
	}
}
