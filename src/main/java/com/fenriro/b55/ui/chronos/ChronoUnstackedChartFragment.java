/*
 * Draws an unstacked column chart of chrono times, one column per chrono. Chronos and the run
 * total arrive through the listener callbacks, which only store them. The chart is rebuilt from
 * that stored state each time the fragment resumes. In laptimer mode each stored chrono becomes
 * one column. Otherwise the columns are the segment times between consecutive chronos, plus a
 * final column that runs up to the run total. The Y axis is scaled to the tallest column seen.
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
import com.fenriro.b55.entities.ChronoSummaryDistance;
import com.fenriro.b55.entities.ChronoSummaryStart;
import com.fenriro.b55.entities.ChronoSummaryTotal;
import com.fenriro.b55.ui.interfaces.ChronoListener;
import com.fenriro.b55.ui.interfaces.ChronoSummaryListener;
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

public class ChronoUnstackedChartFragment extends Fragment implements ChronoListener, ChronoSummaryListener
{
    /**
     * The listener callbacks write this list and the chart build reads it. The synchronized
     * wrapper guards single calls only, so generateChart locks the list itself while it iterates,
     * as iteration over a synchronized list requires.
     */
    private final List<Chrono> mChronos = Collections.synchronizedList(new ArrayList<Chrono>());

    private ColumnChartView mBarChart;
    private ColumnChartData mData = new ColumnChartData();
    private ChronoSummaryTotal mChronoSummaryTotal;
    private Typeface mTypeface;

    /**
     * Largest column value, in the units returned by Utils.convertTimeInSeconds. It is only ever
     * raised, never reset, so the Y axis keeps the tallest column seen since the fragment was
     * created, even after the run is cleared.
     */
    private float mYMaxValue = 0f;
    /**
     * Offset subtracted from each laptimer column. It only grows in addChronoToChart, and only
     * when there is no total summary and the mode is not laptimer.
     */
    private float mLastRunTime = 0;
    private boolean mIsLaptimer;

    public static ChronoUnstackedChartFragment newInstance()
    {
        return new ChronoUnstackedChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mTypeface = Typeface.createFromAsset(getContext().getAssets(), ChartCommon.FONT);
        // Arguments must be set before the view is created. A missing flag means split mode, which
        // then needs a total summary when the chart is drawn.
        mIsLaptimer = this.getArguments().getBoolean(Constants.EXTRA_CHRONO_IS_LAPTIMER, false);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_graph, container, false);

        TextView titleTextView = (TextView) rootView.findViewById(R.id.textView_type);
        titleTextView.setText(mIsLaptimer ? R.string.laptimer_watch_chart_title : R.string.chronoadd_watch_chart_title);

        mBarChart = (ColumnChartView) rootView.findViewById(R.id.chart);
        // Replaces the instance created by the field initializer. Columns are drawn side by side
        // from a zero baseline.
        mData = new ColumnChartData();
        mData.setStacked(false);
        mData.setBaseValue(0f);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The callbacks never redraw, so new chronos and a new total appear only when the fragment
        // resumes.
        generateChart();
    }

    private void generateChart()
    {
        synchronized (mChronos)
        {
            // Clearing the columns and dropping the bottom axis makes the add methods build a
            // fresh axis. Without this, repeated resumes would duplicate columns and labels.
            mData.getColumns().clear();
            mData.setAxisXBottom(null);

            // Automatic viewport calculation is turned off here; the viewport is set at the end by
            // ChartCommon.adaptViewPort, once the data is in place.
            mBarChart.setViewportCalculationEnabled(false);

            if (mIsLaptimer)
            {
                for (Chrono chrono : mChronos)
                    addChronoToChart(chrono);
            }
            else
                addChronoSummaryToChart();

            mBarChart.setColumnChartData(mData);
            mBarChart.setZoomEnabled(false);
            mBarChart.setScrollEnabled(true);
            mBarChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
            mBarChart.setPadding(0, 0, 0, ChartCommon.X_AXE_MARGIN);
            // The Y axis is built after the columns, so it uses the maximum they have just raised.
            mData.setAxisYLeft(ChartCommon.createYAxis(mYMaxValue, true, true, mTypeface));

            ChartCommon.adaptViewPort(mBarChart);
        }
    }

    /**
     * Appends one column and its bottom-axis label for a single chrono, creating the axis on first
     * use. Within generateChart this is only reached in laptimer mode, where the check below
     * leaves mLastRunTime unchanged.
     */
    private void addChronoToChart(@NonNull Chrono chrono)
    {
        List<Column> columns = mData.getColumns();
        List<SubcolumnValue> values = new ArrayList<>();
        int color = ContextCompat.getColor(getContext(), R.color.main_color);

        float value = 0f;
        // A time with an hour of 100 or more is an overflow; its value stays 0, so it is drawn as
        // an empty column.
        if (chrono.getHour() < 100)
        {
            value = Utils.convertTimeInSeconds(chrono.getHour(), chrono.getMinute(), chrono.getSecond(), chrono.getHundredth());
            value = value - mLastRunTime;
        }

        // If in chrono mode, decrease from the global time. Otherwise do not decrease in laptimer mode.
        if (mChronoSummaryTotal == null && !mIsLaptimer)
            mLastRunTime += value;

        values.add(new SubcolumnValue(value, color));
        columns.add(new Column(values));

        // Store max chrono values for Y scaling.
        if (value > mYMaxValue)
            mYMaxValue = value;

        // Setup bottom axis.
        Axis chartBottomAxis = mData.getAxisXBottom();
        if (chartBottomAxis == null)
        {
            chartBottomAxis = new Axis();
            chartBottomAxis.setAutoGenerated(false);
            chartBottomAxis.setTypeface(mTypeface);
            chartBottomAxis.setTextColor(Color.WHITE);
            mData.setAxisXBottom(chartBottomAxis);
        }

        // The x position is the chrono's list index found through indexOf, so two entries that
        // compare equal share the first one's position. The label is the chrono number padded to
        // two digits, so 7 becomes 07.
        chartBottomAxis.getValues().add(new AxisValue(mChronos.indexOf(chrono)).setLabel(String.format("%02d", chrono.getChronoNumber())));
    }

    /**
     * Split mode: turns cumulative chrono times into segment columns. Each chrono's time, less the
     * sum of the earlier segments, gives its segment, and afterwards the sum equals that chrono's
     * time. For example, chronos at 10 and 25 with a total of 40 give columns of 10, 15 and 15.
     * mChronoSummaryTotal must be set before this runs, because it is dereferenced without a
     * check.
     */
    private void addChronoSummaryToChart()
    {
        float totalChronoTime = 0f;
        // An overflowed total, with an hour of 100 or more, leaves totalChronoTime at 0 for the
        // rest column below.
        if (mChronoSummaryTotal.getHour() < 100)
            totalChronoTime = Utils.convertTimeInSeconds(mChronoSummaryTotal.getHour(), mChronoSummaryTotal.getMinute(), mChronoSummaryTotal.getSecond(), mChronoSummaryTotal.getHundredth());



        float sumChronoTimes = 0f;

        int color = getResources().getColor(R.color.main_color);
        List<Column> columns = mData.getColumns();

        Axis chartBottomAxis = mData.getAxisXBottom();
        if (chartBottomAxis == null)
        {
            chartBottomAxis = new Axis();
            chartBottomAxis.setAutoGenerated(false);
            chartBottomAxis.setTypeface(mTypeface);
            chartBottomAxis.setTextColor(Color.WHITE);
            mData.setAxisXBottom(chartBottomAxis);
        }

        List<AxisValue> axisValues = chartBottomAxis.getValues();

        for (Chrono chrono : mChronos)
        {
            // Segment time since the previous chrono
            float chronoTime = Utils.convertTimeInSeconds(chrono.getHour(), chrono.getMinute(), chrono.getSecond(), chrono.getHundredth());
            float chronoTimeSinceLast = chronoTime - sumChronoTimes;

            List<SubcolumnValue> values = new ArrayList<>();
            values.add(new SubcolumnValue(chronoTimeSinceLast, color));

            sumChronoTimes += chronoTimeSinceLast;
            columns.add(new Column(values));
            axisValues.add(new AxisValue(mChronos.indexOf(chrono)).setLabel(String.format("%02d", chrono.getChronoNumber())));

            if (chronoTimeSinceLast > mYMaxValue)
                mYMaxValue = chronoTimeSinceLast;
        }

        // Add final tile with the rest
        float last = sumChronoTimes;
        float duration = totalChronoTime;
        // The anonymous list can only capture effectively final variables, and sumChronoTimes and
        // totalChronoTime are both reassigned, hence the copies into last and duration.
        columns.add(new Column(new ArrayList<SubcolumnValue>()
        {{
            add(new SubcolumnValue(duration - last, color));

            if ((duration - last) > mYMaxValue)
                mYMaxValue = duration - last;
        }}));

        // The rest column sits after every chrono column, at x equal to the list size, and is
        // labelled one past the count, so 3 chronos give a final label of 04.
        axisValues.add(new AxisValue(mChronos.size()).setLabel(String.format("%02d", mChronos.size() + 1)));
    }

    /**
     * Chronos are expected in order. Each one's list index later becomes its x position in the
     * chart.
     */
    @Override
    public void onChronoAdded(Chrono chrono)
    {
        // if this is the first chrono, clear the cache
        if (chrono.getChronoNumber() == 1)
            mChronos.clear();

        mChronos.add(chrono);
    }

    @Override
    public void onRunDelete()
    {
        mChronos.clear();
    }

    @Override
    public void onChronoSummaryTotal(ChronoSummaryTotal chronoSummary)
    {
        // Kept for split-mode drawing. A non-null total also stops addChronoToChart from advancing
        // mLastRunTime.
        mChronoSummaryTotal = chronoSummary;
    }

    @Override
    public void onChronoSummaryDistance(ChronoSummaryDistance chronoSummary)
    {
        // Not used.
    }

    @Override
    public void onChronoSummaryStart(ChronoSummaryStart chronoSummaryStart)
    {
        // Not used.
    }
}
