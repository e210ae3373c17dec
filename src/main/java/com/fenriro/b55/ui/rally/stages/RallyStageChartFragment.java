/*
 * Draws one stacked column per stage of a rally. Each column stacks the split segment times in
 * seconds, with a penalty part on top, above an x label numbered per stage. The y axis is sized to
 * the tallest column. The chart is rebuilt from scratch on every resume, and also on
 * onRallyUpdated while the fragment is visible. The rally comes from the arguments when the view
 * is first created and is replaced by later updates.
 */
package com.fenriro.b55.ui.rally.stages;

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
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.RallySplit;
import com.fenriro.b55.entities.RallyStage;
import com.fenriro.b55.ui.interfaces.RallyStageListener;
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

public class RallyStageChartFragment extends Fragment implements RallyStageListener {
    private Rally mRally;

    private ColumnChartView mBarChart;

    private Typeface mTypeface;

    /**
     * Replaced with a fresh instance each time the view is created.
     */
    private ColumnChartData mData = new ColumnChartData();

    /**
     * Largest column total in seconds, collected by addStageToChart and used to size the y axis.
     */
    private float mYMaxValue = 0.0f;

    private String mRallyFormat;

    public static RallyStageChartFragment newInstance() {
        return new RallyStageChartFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The null check keeps a rally pushed through onRallyUpdated before view creation from
        // being overwritten by the original arguments.
        if (getArguments() != null && mRally == null) {
            mRally = (Rally) getArguments().getSerializable(Constants.EXTRA_RALLY);
        }

        mRallyFormat = getString(R.string.rally_stage_format);

        mTypeface = Typeface.createFromAsset(getContext().getAssets(), ChartCommon.FONT);

        View view = inflater.inflate(R.layout.fragment_graph, container, false);

        ((TextView)view.findViewById(R.id.textView_type)).setText(R.string.rally_chart_title_stage);

        mBarChart = (ColumnChartView) view.findViewById(R.id.chart);
        mData = new ColumnChartData();
        // Stacked mode piles a stage's subcolumns into a single bar.
        mData.setStacked(true);
        return view;
    }

    public void onResume() {
        super.onResume();
        generateChart();
    }

    private void generateChart() {
        // addStageToChart only appends, so old columns, the old x axis and the old y maximum are
        // dropped before the chart is rebuilt.
        mData.getColumns().clear();
        mData.setAxisXBottom(null);
        mYMaxValue = 0;
        mBarChart.setViewportCalculationEnabled(true);

        // Adds one column per stage in stage order, which also fixes each column's x position.
        for (RallyStage rallyStage : mRally.getStages()) {
            addStageToChart(rallyStage);
        }

        mBarChart.setColumnChartData(mData);

        mBarChart.setZoomEnabled(false);
        mBarChart.setScrollEnabled(true);

        mBarChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        mBarChart.setPadding(0,0,0,50);

        // The y axis is built only after every stage is added, so mYMaxValue already holds the
        // tallest total.
        Axis yAxis = ChartCommon.createYAxis(mYMaxValue,true, true, mTypeface);
        yAxis.setHasSeparationLine(false);
        yAxis.setInside(false);
        mData.setAxisYLeft(yAxis);

        ChartCommon.adaptViewPort(mBarChart);
    }

    private void addStageToChart(@NonNull RallyStage rallyStage) {
        List<Column> columns = mData.getColumns();
        List<SubcolumnValue> values = new ArrayList<>();

        int colorStage = ContextCompat.getColor(getContext(), R.color.main_text_color);
        int colorPenalty = ContextCompat.getColor(getContext(), R.color.penalty_color);

        float totalTime = 0;
        // An overflowed stage gets an empty column with a total of 0, so it keeps its slot and
        // label.
        if (!rallyStage.isOverflow()) {
            for (RallySplit rallySplit : rallyStage.getSplits()) {
                // Converts milliseconds to seconds; for example, 83500 becomes 83.5.
                values.add(new SubcolumnValue(rallySplit.getSegmentTime()/1000f, colorStage));
                totalTime += rallySplit.getSegmentTime()/1000f;
            }

            // The penalty is added last, so it sits on top of the splits.
            values.add(new SubcolumnValue(rallyStage.getPenalty()/1000f, colorPenalty));
            totalTime += rallyStage.getPenalty()/1000f;
        }

        columns.add(new Column(values));

        if (totalTime > mYMaxValue) {
            mYMaxValue = totalTime;
        }

        Axis xBottomAxis = mData.getAxisXBottom();
        if (xBottomAxis == null) {
            xBottomAxis = new Axis();
            xBottomAxis.setAutoGenerated(false);
            xBottomAxis.setTypeface(mTypeface);
            xBottomAxis.setTextColor(Color.WHITE);

            mData.setAxisXBottom(xBottomAxis);
        }
        // The x value is the stage's index in the rally. The label number is the count of labels
        // so far plus one, so the third stage gets "03".
        xBottomAxis.getValues().add(new AxisValue(mRally.getStages().indexOf(rallyStage)).setLabel(String.format(mRallyFormat, String.format("%02d", xBottomAxis.getValues().size() + 1))));
    }

    @Override
    public void onRallyUpdated(Rally rally) {
        mRally = rally;
        // Before the view exists, or while the list is shown, only the rally is stored. onResume
        // then draws it when the chart is next displayed.
        if (isVisible()) {
            generateChart();
        }
    }
}
