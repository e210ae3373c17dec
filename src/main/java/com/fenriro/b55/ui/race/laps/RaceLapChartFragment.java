/*
 * Draws a stacked column chart with one column per lap of a race, each column stacked from the
 * lap's split segment times in seconds. The race comes from the fragment arguments in
 * onCreateView, and the chart is rebuilt in onResume and by onRaceUpdated while the fragment is
 * visible. generateChart clears the columns and X axis, calls addLapToChart for each lap to append
 * a column and an axis label and to track the largest lap total, then builds the Y axis from that
 * total.
 */
package com.fenriro.b55.ui.race.laps;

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
import com.fenriro.b55.entities.RaceSplit;
import com.fenriro.b55.ui.interfaces.RaceLapListener;
import com.fenriro.b55.utils.ChartCommon;
import com.fenriro.b55.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

public class RaceLapChartFragment extends Fragment implements RaceLapListener
{
    private ColumnChartView mBarChart;
    /**
     * Replaced by a stacked instance in onCreateView before any chart is built.
     */
    private ColumnChartData mData = new ColumnChartData();

    private Typeface mTypeface;
    private Race mRace;
    /**
     * Largest lap total in seconds; generateChart does not reset it, so it keeps the largest total
     * seen by this fragment.
     */
    private float mYMaxValue = 0;
    private String mRaceFormat;



    public static RaceLapChartFragment newInstance()
    {
        return new RaceLapChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getArguments() != null)
        {
            mRace = (Race) getArguments().getSerializable(Constants.EXTRA_RACE);
        }

        mRaceFormat = getString(R.string.race_lap_format);
        mTypeface = Typeface.createFromAsset(getContext().getAssets(), ChartCommon.FONT);

        View mainView = inflater.inflate(R.layout.fragment_graph, container, false);
        ((TextView) mainView.findViewById(R.id.textView_type)).setText(R.string.race_chart_title_lap);
        mBarChart = (ColumnChartView) mainView.findViewById(R.id.chart);
        mData = new ColumnChartData();
        mData.setStacked(true);

        return mainView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        generateChart();
    }

    private void generateChart()
    {
        // reset
        mData.getColumns().clear();
        // Clearing the X axis makes addLapToChart create a fresh one, so labels restart from 01 on
        // every rebuild.
        mData.setAxisXBottom(null);
        // Lets the chart compute its viewport from the new data before adaptViewPort adjusts it.
        mBarChart.setViewportCalculationEnabled(true);

        // create data values
        for (RaceLap lap : mRace.getLaps())
            addLapToChart(lap);

        mBarChart.setColumnChartData(mData);

        // Never zoom the chart. Just allow swipe horizontal
        mBarChart.setZoomEnabled(false);
        mBarChart.setScrollEnabled(true);
        mBarChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        mBarChart.setPadding(0, 0, 0, ChartCommon.X_AXE_MARGIN);

        // Add left axis with Y values and lines
        Axis axisY = ChartCommon.createYAxis(mYMaxValue, true, true, mTypeface);
        axisY.setHasSeparationLine(false);
        axisY.setInside(false);
        mData.setAxisYLeft(axisY);

        ChartCommon.adaptViewPort(mBarChart);
    }

    /**
     * Builds chart data from the {@link RaceLap} entity
     */
    private void addLapToChart(@NonNull RaceLap lap)
    {
        List<Column> columns = mData.getColumns();
        List<SubcolumnValue> splits = new ArrayList<>();
        float totalSplits = 0;
        int mainTextColor = ContextCompat.getColor(getContext(), R.color.main_text_color);
        int mainColor = ContextCompat.getColor(getContext(), R.color.main_color);

        // An overflow lap adds an empty column with zero total, so it keeps its slot and label but
        // draws no bar.
        if (!lap.isOverflow())
        {
            for (RaceSplit split : lap.getSplits())
            {
                // Segment times are divided by 1000, so 12500 becomes 12.5; every split of the
                // best lap uses the main color, other laps the text color.
                splits.add(new SubcolumnValue(split.getSegmentTime() / 1000.0f,
                        lap.isBestLap() ? mainColor : mainTextColor));
                totalSplits += (split.getSegmentTime() / 1000.0f);
            }
        }

        // Add splits to column
        columns.add(new Column(splits));

        // Update max Y value if needed (in seconds!)
        if (totalSplits > mYMaxValue)
            mYMaxValue = totalSplits;

        // Retrieve and update axis
        Axis axisX = mData.getAxisXBottom();
        // if null, add axis as it's the first lap
        if (axisX == null)
        {
            axisX = new Axis();
            axisX.setAutoGenerated(false);
            axisX.setTypeface(mTypeface);
            axisX.setTextColor(Color.WHITE);
            mData.setAxisXBottom(axisX);
        }

        // add label
        axisX.getValues()
                .add(new AxisValue(mRace.getLaps().indexOf(lap)).setLabel(
                        String.format(mRaceFormat, String.format("%02d", axisX.getValues().size() + 1))));
    }


    @Override
    public void onRaceUpdated(Race race)
    {
        this.mRace = race;
        // A hidden fragment only stores the race; onResume rebuilds the chart from it once it is
        // shown again.
        if (isVisible()) generateChart();
    }
}
