/*
 * Connects a DashboardFragment to the views of its inflated layout. The constructor looks up
 * eleven views by id inside the given root view and stores them in the fragment's fields. unbind()
 * later sets those same fields back to null, and each instance supports one constructor call
 * followed by at most one unbind.
 */
package com.fenriro.b55.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenriro.b55.R;

public class DashboardFragment_ViewBinding implements Unbinder {
  /**
   * Set only between construction and unbind(); it is null afterwards, which is how a second
   * unbind is detected.
   */
  private DashboardFragment target;

  @UiThread
  public DashboardFragment_ViewBinding(DashboardFragment target, View source) {
    this.target = target;

    // Each lookup requires the view to exist under source and to have the given class. The quoted
    // field description names the field in the error raised otherwise, so a layout change that
    // drops or retypes one of these ids fails here.
    target.mBtTextView = Utils.findRequiredViewAsType(source, R.id.dashboard_textview_bluetooth, "field 'mBtTextView'", TextView.class);
    target.mBatteryTextView = Utils.findRequiredViewAsType(source, R.id.dashboard_textview_battery, "field 'mBatteryTextView'", TextView.class);
    target.mBatteryImageView = Utils.findRequiredViewAsType(source, R.id.dashboard_imageview_batteryicon, "field 'mBatteryImageView'", ImageView.class);
    target.mTime1TextView = Utils.findRequiredViewAsType(source, R.id.dashboard_textview_time1, "field 'mTime1TextView'", TextView.class);
    target.mTime2TextView = Utils.findRequiredViewAsType(source, R.id.dashboard_textview_time2, "field 'mTime2TextView'", TextView.class);
    target.mTimezone1TextView = Utils.findRequiredViewAsType(source, R.id.dashboard_textview_timezone1, "field 'mTimezone1TextView'", TextView.class);
    target.mTimezone2TextView = Utils.findRequiredViewAsType(source, R.id.dashboard_textview_timezone2, "field 'mTimezone2TextView'", TextView.class);
    target.mDateTextView = Utils.findRequiredViewAsType(source, R.id.dashboard_textview_date, "field 'mDateTextView'", TextView.class);
    target.mSwapButton = Utils.findRequiredViewAsType(source, R.id.dashboard_layout_swap, "field 'mSwapButton'", LinearLayout.class);
    target.mUtcTextView = Utils.findRequiredViewAsType(source, R.id.dashboard_textview_utc, "field 'mUtcTextView'", TextView.class);
    target.mYachtingLayout = Utils.findRequiredViewAsType(source, R.id.dashboard_layout_yachting, "field 'mYachtingLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DashboardFragment target = this.target;
    // Clearing target before the fields makes a repeated call fail fast instead of quietly doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtTextView = null;
    target.mBatteryTextView = null;
    target.mBatteryImageView = null;
    target.mTime1TextView = null;
    target.mTime2TextView = null;
    target.mTimezone1TextView = null;
    target.mTimezone2TextView = null;
    target.mDateTextView = null;
    target.mSwapButton = null;
    target.mUtcTextView = null;
    target.mYachtingLayout = null;
  }
}
