/*
 * Draws each stored race as one stacked column in a bar chart that scrolls horizontally, with one
 * segment per lap. The activity feeds races through the RaceListener callbacks. These edit mRaces
 * and, when the fragment is visible, call generateChart. onResume also calls it, so edits made
 * while the fragment was hidden appear when it returns. generateChart throws away every column and
 * the x axis, rebuilds them race by race through addRaceToChart, then scales the y axis to the
 * largest race total. onCreateView must run before generateChart, because it creates the chart
 * view and the data object.
 */
package com.fenriro.b55.ui.race;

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
import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.RaceLap;
import com.fenriro.b55.ui.interfaces.RaceListener;
import com.fenriro.b55.utils.ChartCommon;
import com.fenriro.b55.utils.Constants;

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

public class RaceChartFragment extends Fragment implements RaceListener {

    /**
     * Iterating a synchronized list needs its lock, which generateChart holds while it walks the
     * races.
     */
    private final List<Race> mRaces = Collections.synchronizedList(new ArrayList<Race>());

    private ColumnChartView mBarChart;
    private ColumnChartData mData = new ColumnChartData();

    private Typeface mTypeface;

    /**
     * Largest sum of lap times of any race drawn so far, used as the top of the y axis; it is only
     * ever raised, never reset.
     */
    private float mYMaxValue = 0;

    private String mRaceFormat;

    public static RaceChartFragment newInstance() {
        return new RaceChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Picks the x-axis label format by whether these races come from the watch.
            mRaceFormat = getString(getArguments().getBoolean(Constants.EXTRA_IS_WATCH) ? R.string.race_watch_chart_format : R.string.race_phone_format);
        }

        mTypeface = Typeface.createFromAsset(getContext().getAssets(), ChartCommon.FONT);
        View v = inflater.inflate(R.layout.fragment_graph, container, false);

        TextView titleTextView = (TextView) v.findViewById(R.id.textView_type);
        titleTextView.setText(R.string.race_chart_title_race);

        mBarChart = (ColumnChartView) v.findViewById(R.id.chart);
        mBarChart.setBackgroundResource(android.R.color.black);

        // Laps of a race are stacked in a single column
        mData = new ColumnChartData();
        mData.setStacked(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        generateChart();
    }

    private void generateChart() {
        synchronized (mRaces) {
            // Starts from no columns and no x axis, so addRaceToChart recreates the axis and
            // numbers labels from 01 again; without this each redraw would add the races a second
            // time.
            mData.getColumns().clear();
            mData.setAxisXBottom(null);

            mBarChart.setViewportCalculationEnabled(true);

            for (Race race : mRaces) {
                addRaceToChart(race);
            }

            mBarChart.setColumnChartData(mData);
            mBarChart.setZoomEnabled(false);
            mBarChart.setScrollEnabled(true);
            mBarChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
            mBarChart.setPadding(0, 0, 0, ChartCommon.X_AXE_MARGIN);

            Axis axisY = ChartCommon.createYAxis(mYMaxValue, true, true, mTypeface);
            axisY.setHasSeparationLine(false);
            axisY.setInside(false);
            mData.setAxisYLeft(axisY);

            ChartCommon.adaptViewPort(mBarChart);
        }
    }

    private void addRaceToChart(@NonNull Race race) {
        List<SubcolumnValue> lapValues = new ArrayList<>();
        float raceTotal = 0;
        int normal = ContextCompat.getColor(getContext(), R.color.main_text_color);
        int best = ContextCompat.getColor(getContext(), R.color.main_color);

        // Each lap becomes a subcolumn stacked on the one before, so the column height is the race
        // total; the best lap gets the main color.
        for (int i = 0; i < race.getLaps().size(); i++) {
            RaceLap lap = race.getLaps().get(i);
            float time = 0;
            // An overflowed lap keeps its slot with height 0 and adds nothing to the total; any
            // other lap's time is divided by 1000, e.g. 65000 becomes 65.0.
            if (!lap.isOverflow()) {
                time = lap.getTotalTime() / 1000f;
            }
            lapValues.add(new SubcolumnValue(time, lap.isBestLap() ? best : normal));
            raceTotal += time;
        }
        mData.getColumns().add(new Column(lapValues));
        if (raceTotal > mYMaxValue) {
            mYMaxValue = raceTotal;
        }

        Axis axisX = mData.getAxisXBottom();
        if (axisX == null) {
            axisX = new Axis();
            axisX.setAutoGenerated(false);
            axisX.setTypeface(mTypeface);
            axisX.setTextColor(Color.WHITE);
            mData.setAxisXBottom(axisX);
        }
        // The axis value is the race's index in mRaces, and the label number is the count of
        // labels already on the axis plus one, e.g. the third race gets value 2 and label 03.
        AxisValue axisValue = new AxisValue(mRaces.indexOf(race));
        axisValue.setLabel(String.format(mRaceFormat, String.format("%02d", axisX.getValues().size() + 1)));
        axisX.getValues().add(axisValue);
    }

    @Override
    public void onRaceAdded(Race race, int position) {
        // Position 0 marks the first race of a new batch, so the earlier races are dropped.
        if (position == 0) {
            mRaces.clear();
        }
        mRaces.add(race);

        if (isVisible()) {
            generateChart();
        }
    }

    @Override
    public void onRaceUpdated(Race updatedRace) {
        for (int i = 0; i < mRaces.size(); i++) {
            Race race = mRaces.get(i);
            // Matched with compareTo, not equals; only the first match is replaced, and a race
            // with no match is ignored.
            if (updatedRace.compareTo(race) == 0) {
                mRaces.set(i, updatedRace);
                break;
            }
        }

        if (isVisible()) {
            generateChart();
        }
    }

    @Override
    public void onAllRaceReceived() {
    }

    @Override
    public void onRaceSaved(Race race) {
        // Appended without sorting, so it is drawn as the last column.
        mRaces.add(race);

        if (isVisible()) {
            generateChart();
        }
    }

    @Override
    public void onRaceDeleted(Race race) {
        mRaces.remove(race);

        if (isVisible()) {
            generateChart();
        }
    }

    @Override
    public void onAllDeleted() {
        mRaces.clear();

        if (isVisible()) {
            generateChart();
        }
    }
}
