/*
 * Keeps a synchronized list of rallies, filled through RallyListener callbacks, and draws it as a
 * horizontally scrolling stacked column chart with one column per rally. Each callback edits the
 * list and then calls generateChart, but only while the fragment is visible. generateChart clears
 * the chart data and rebuilds every column and axis from the list. onResume rebuilds the chart
 * too, so changes made while hidden appear on return. onCreateView must run first, since it sets
 * the chart view, typeface and label format that the rebuild uses.
 */
package com.fenriro.b55.ui.rally;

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
import com.fenriro.b55.entities.RallyStage;
import com.fenriro.b55.ui.interfaces.RallyListener;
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

/**
 * Class representing the Bar Chart version of the Rally list
 */
public class RallyChartFragment extends Fragment implements RallyListener {
  /**
   * generateChart holds this list's lock while iterating, so callbacks that change it from another
   * thread wait until the rebuild ends.
   */
  private final List<Rally> mRallies = Collections.synchronizedList(new ArrayList<Rally>());
  private ColumnChartView mBarChart;
  private ColumnChartData mData = new ColumnChartData();
  private Typeface mTypeface;
  private String mRallyFormat;
  /**
   * Height in seconds of the tallest stacked column; it is reset on each rebuild and sets the Y
   * axis scale.
   */
  private float mYMaxValue = 0;

  public RallyChartFragment() {
    // Required empty public constructor
  }

  public static RallyChartFragment newInstance() {
    return new RallyChartFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (getArguments() != null) {
      // The watch flag picks the label format used for every X axis label.
      mRallyFormat = getString(getArguments().getBoolean(Constants.EXTRA_IS_WATCH)?R.string.rally_watch_chart_format:R.string.rally_phone_format);
    }
    mTypeface = Typeface.createFromAsset(getContext().getAssets(), ChartCommon.FONT);
    View view = inflater.inflate(R.layout.fragment_graph, container, false);
    TextView title = (TextView) view.findViewById(R.id.textView_type);
    title.setText(R.string.rally_chart_title_rally);
    mBarChart = (ColumnChartView) view.findViewById(R.id.chart);
    mBarChart.setBackgroundResource(android.R.color.black);

    // Stacked mode piles a column's subcolumns on top of each other instead of placing them side
    // by side.
    mData = new ColumnChartData();
    mData.setStacked(true);
    return view;
  }

  @Override
  public void onAllRallyReceived() {
  }

  @Override
  public void onResume() {
    super.onResume();
    // The chart is regenerated each time we get back to this view
    generateChart();
  }

  private void generateChart() {
    synchronized (mRallies) {
      // We clear every time we repopulate the lists to avoid duplication
      mData.getColumns().clear();
      // Dropping the axis makes addRallyToChart create a fresh one, so the label numbering
      // restarts at 01.
      mData.setAxisXBottom(null);
      mYMaxValue = 0;
      mBarChart.setViewportCalculationEnabled(true);
      for (Rally rally : mRallies) {
        addRallyToChart(rally);
      }

      mBarChart.setColumnChartData(mData);
      mBarChart.setZoomEnabled(false);
      mBarChart.setScrollEnabled(true);
      mBarChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
      mBarChart.setPadding(0, 0, 0, ChartCommon.X_AXE_MARGIN);
      // The Y axis is built after the loop because mYMaxValue is only final once every rally has
      // been added.
      Axis yAxis = ChartCommon.createYAxis(mYMaxValue, true, true, mTypeface);
      yAxis.setHasSeparationLine(false);
      yAxis.setInside(false);
      mData.setAxisYLeft(yAxis);
      ChartCommon.adaptViewPort(mBarChart);
    }
  }

  private void addRallyToChart(@NonNull Rally rally) {
    List<SubcolumnValue> values = new ArrayList<>();
    int currentTextColor = ContextCompat.getColor(getContext(), R.color.main_text_color);
    int penaltyColor = ContextCompat.getColor(getContext(), R.color.penalty_color);
    float yValue = 0;

    for (RallyStage stage : rally.getStages()) {
      // Each stage adds a time segment and then a penalty segment, converted from milliseconds to
      // seconds. A stage time of 65000 and a penalty of 5000 give 65 and 5, adding 70 to yValue.
      // An overflowed stage draws zero time, but its time still counts toward yValue.
      values.add(new SubcolumnValue(stage.isOverflow() ? 0 : stage.getTotalTime() / 1000f, currentTextColor));
      values.add(new SubcolumnValue(stage.getPenalty() / 1000f, penaltyColor));
      yValue += (stage.getPenalty() + stage.getTotalTime()) / 1000f;
    }

    // The rally-level penalty is stacked on top of all the stage segments.
    values.add(new SubcolumnValue(rally.getPenalty() / 1000f, penaltyColor));
    yValue += rally.getPenalty() / 1000f;

    Column column = new Column(values);
    mData.getColumns().add(column);
    if (yValue > mYMaxValue) {
      mYMaxValue = yValue;
    }

    Axis xAxis = mData.getAxisXBottom();
    if (xAxis == null) {
      xAxis = new Axis();
      xAxis.setAutoGenerated(false);
      xAxis.setTypeface(mTypeface);
      xAxis.setTextColor(Color.WHITE);
      mData.setAxisXBottom(xAxis);
    }
    // The x position is the rally's index in mRallies. The label number is the label count so far
    // plus one, so the third rally gets "03" inserted into mRallyFormat.
    xAxis.getValues().add(new AxisValue(mRallies.indexOf(rally)).setLabel(String.format(mRallyFormat, String.format("%02d", xAxis.getValues().size() + 1))));
  }

  @Override
  public void onRallyAdded(Rally rally, int rallyNumber) {
    // Number 0 starts a new batch, which discards all earlier rallies.
    if (rallyNumber == 0) {
      mRallies.clear();
    }
    mRallies.add(rally);
    if (isVisible()) {
      generateChart();
    }
  }

  @Override
  public void onRallyUpdated(Rally rally) {
    // A rally already in the list is replaced, then the chart is regenerated
    for (int i = 0; i < mRallies.size(); i++) {
      // A match is found by compareTo equal to zero. With no match, the list is unchanged but the
      // chart is still rebuilt.
      if (rally.compareTo(mRallies.get(i)) == 0) {
        mRallies.set(i, rally);
        break;
      }
    }

    if (isVisible()) {
      generateChart();
    }
  }

  @Override
  public void onRallySaved(Rally rally) {
    // The saved rally is appended, so its column is drawn last.
    mRallies.add(rally);

    if (isVisible()) {
      generateChart();
    }
  }

  @Override
  public void onRallyDeleted(Rally rally) {
    mRallies.remove(rally);
    if (isVisible()) {
      generateChart();
    }
  }

  @Override
  public void onAllDeleted() {
    mRallies.clear();
    if (isVisible()) {
      generateChart();
    }
  }
}
