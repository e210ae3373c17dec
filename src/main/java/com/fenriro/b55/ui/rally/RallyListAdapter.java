package com.fenriro.b55.ui.rally;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.ui.elements.RacingChart;
import com.fenriro.b55.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * {Adapter} specifically designed for the Rally list view
 */
public class RallyListAdapter extends SimpleAdapter {

  private final int resource;
  private final Context context;
  private final LayoutInflater mInflater;
  private final List<Rally> rallies = new ArrayList<>();
  private boolean isWatchData;
  private SimpleDateFormat dateFormatter;
  private SimpleDateFormat timeFormatter;
  private List<Rally> phoneRallies;

  public RallyListAdapter(Context context, int resource, boolean isWatchData) {
    // No data, keys or view ids are passed to SimpleAdapter because getView() and getCount() work
    // on the rallies list instead.
    super(context, null, resource, null, null);
    this.resource = resource;
    this.context = context;
    this.isWatchData = isWatchData;
    mInflater = LayoutInflater.from(context);

    // If we are adapting watch data we keep a handle to the phone data of the activity.
    // This is only used to know if a watch rally is already saved
    if (isWatchData) {
      // The context must be a RallyActivity, or this cast throws.
      phoneRallies = ((RallyActivity) context).getPhoneRallies();
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // Optimization for better performance when scrolling
    if (convertView == null) {
      convertView = mInflater.inflate(resource, parent, false);
      // The formatters are rebuilt only when a row is inflated, reading the activity's current
      // date and AM/PM settings.
      dateFormatter = Utils.prepareDateFormatter(((RallyActivity) context).isDDMM);
      timeFormatter = Utils.prepareTimeFormatter(((RallyActivity) context).isAMPM, true);

      holder = new ViewHolder();
      holder.chartImageView = (ImageView) convertView.findViewById(R.id.rally_list_element_imageview_chart);
      holder.savedImageView = (ImageView) convertView.findViewById(R.id.rally_list_element_imageview_saved);
      holder.nameTextView = (TextView) convertView.findViewById(R.id.rally_list_element_textview_name);
      holder.datetimeTextView = (TextView) convertView.findViewById(R.id.rally_list_element_textview_datetime);
      holder.totalTimeTextView = (TextView) convertView.findViewById(R.id.rally_list_element_textview_totaltime);
      holder.totalPenaltyTextView = (TextView) convertView.findViewById(R.id.rally_list_element_textview_totalpenalty);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // Grabs all the items from the Rally and populates the Views
    Rally rally = rallies.get(position);
    // The chart bitmap is drawn again on every bind, recycled rows included.
    Bitmap chartBitmap = RacingChart.drawRallyChart(context, rally);
    holder.chartImageView.setImageBitmap(chartBitmap);
    if (isWatchData) {
      // Check if this rally has already been saved on the mobile device
      // This is only to display a saved icon next to the rally
      holder.savedImageView.setVisibility(View.GONE);
      for (int i = 0; i < phoneRallies.size(); i++) {
        if (phoneRallies.get(i).isSimilarTo(rally)) {
          holder.savedImageView.setVisibility(View.VISIBLE);
          break;
        }
      }
    }

    // Numbering follows the list position, so position 0 shows "01". Phone rallies also append
    // their name.
    String rallyName = String.format(context.getString(isWatchData? R.string.rally_watch_list_format:R.string.rally_phone_format), String.format("%02d", position + 1));
    if (!isWatchData) {
      rallyName += " " + rally.getName();
    }
    holder.nameTextView.setText(rallyName);
    holder.datetimeTextView.setText(
        dateFormatter.format(new Date(rally.getDepartureTimestamp())) + " - " +
            Utils.cleanTimeText(timeFormatter.format(new Date(rally.getDepartureTimestamp()))));
    // An overflowed rally shows the overflow text instead of a time.
    holder.totalTimeTextView.setText(rally.isOverflow()? context.getString(R.string.general_overflow) : Utils.formatTime(rally.getTotalTime(), true, true, true));
    holder.totalPenaltyTextView.setText(Utils.formatTime(rally.getTotalPenalty(), true, true, false));

    return convertView;
  }

  @Override
  public int getCount() {
    return rallies.size();
  }

  public void addItem(Rally data) {
    rallies.add(data);
    notifyDataSetChanged();
  }

  /**
   * Replaces only the first rally equal to data; the list is refreshed even when none matches.
   */
  public void updateItem(Rally data) {
    for (int i = 0; i < rallies.size(); i++) {
      if (rallies.get(i).equals(data)) {
        rallies.set(i, data);
        break;
      }
    }
    notifyDataSetChanged();
  }

  /**
   * position must be a valid index into rallies.
   */
  public void remove(int position) {
    rallies.remove(position);
    notifyDataSetChanged();
  }

  public void clear() {
    rallies.clear();
    notifyDataSetChanged();
  }

  // Only used to handle the elements of the list view (for optimization only)
  static class ViewHolder {
    ImageView chartImageView;
    ImageView savedImageView;
    TextView nameTextView;
    TextView datetimeTextView;
    TextView totalTimeTextView;
    TextView totalPenaltyTextView;
  }
}
