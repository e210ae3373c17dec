/*
 * Turns a list of RegRally entries into list rows. Each row shows a drawn chart, a name, stage or
 * split status, the departure date and time, and early/late totals. The adapter ignores
 * SimpleAdapter's map data and keeps its own list. addItem, updateItem, remove and clear change
 * that list and then call notifyDataSetChanged, so getCount and getView see the new contents. Rows
 * are inflated once and their views cached in a ViewHolder tag for reuse. The context must be a
 * RegRallyActivity, because getView casts it to read the date and time display preferences.
 */
package com.fenriro.b55.ui.regrally;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.ui.elements.RacingChart;
import com.fenriro.b55.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RegRallyListAdapter extends SimpleAdapter {

    private final Context context;
    private final LayoutInflater mInflater;
    private final int resource;
    /**
     * Backing data for getCount and getView; SimpleAdapter's own data is passed as null.
     */
    private final List<RegRally> regRallies = new ArrayList<>();
    /**
     * Chooses, in getView, between the fixed watch label and a numbered phone label followed by
     * the entry name.
     */
    private boolean isWatchData;
    /**
     * Filled from the activity only when isWatchData is true; otherwise it stays null.
     */
    private List<RegRally> phoneRegRallies;

    /**
     * Built in getView when a row is first inflated and shared by all rows, so recycled rows
     * format with the last built pair.
     */
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;

    /**
     * Single constructor for the adapter
     *
     * @param context activity which holds the data
     */
    public RegRallyListAdapter(Context context, int resource, boolean isWatchData) {
        // Data, from-keys and to-ids are all null because binding is done entirely in the getView
        // override.
        super(context, null, resource, null, null);

        this.resource = resource;
        this.context = context;
        this.isWatchData = isWatchData;

        mInflater = LayoutInflater.from(context);
        if (isWatchData) {
            // This cast requires a RegRallyActivity context whenever isWatchData is true.
            phoneRegRallies = ((RegRallyActivity) context).getPhoneRegRallies();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(resource, parent, false);

            // Preferences are reread on each fresh inflation, so a change in the activity reaches
            // only rows inflated after it.
            dateFormatter = Utils.prepareDateFormatter(((RegRallyActivity) context).isDDMM);
            timeFormatter = Utils.prepareTimeFormatter(((RegRallyActivity) context).isAMPM, true);

            holder = new ViewHolder();
            holder.chartImageView = (ImageView) convertView.findViewById(R.id.regrally_list_element_imageview_chart);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.regrally_list_element_textview_name);
            holder.splitTextView = (TextView) convertView.findViewById(R.id.regrally_list_element_textview_split);
            holder.datetimeTextView = (TextView) convertView.findViewById(R.id.regrally_list_element_textview_datetime);
            holder.totalEarlyLabelTextView = (TextView) convertView.findViewById(R.id.regrally_list_element_textview_totalearly_label);
            holder.totalEarlyValueTextView = (TextView) convertView.findViewById(R.id.regrally_list_element_textview_totalearly_value);
            holder.totalLateLabelTextView = (TextView) convertView.findViewById(R.id.regrally_list_element_textview_totallate_label);
            holder.totalLateValueTextView = (TextView) convertView.findViewById(R.id.regrally_list_element_textview_totallate_value);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Position must be below getCount, which is the size of this same list.
        final RegRally regRally = regRallies.get(position);

        // The chart bitmap is redrawn on every bind, including for recycled rows.
        Bitmap chartBitmap = RacingChart.drawRegRallyChart(context, regRally);
        holder.chartImageView.setImageBitmap(chartBitmap);

        String name;

        if (isWatchData) {
            name = context.getString(R.string.regrally_watch_list_format);
        } else {
            // For example, position 0 gives "01" formatted into the phone string, and the entry
            // name is appended after a space below.
            name = String.format(context.getString(R.string.regrally_phone_format), String.format("%02d", position + 1));
        }

        if (!isWatchData) {
            name += " " + regRally.getName();
        }

        String split;
        // For example, 3 achieved of 5 planned formats the in-progress string with "3" and "5" and
        // appends it after the split or stage word; equal counts append nothing.
        if (regRally.getNbPlanned() != regRally.getNbAchieved()) {
            split = String.format(context.getString(R.string.regrally_inprogress), String.valueOf(regRally.getNbAchieved()), String.valueOf(regRally.getNbPlanned()));
        } else {
            split = "";
        }

        holder.nameTextView.setText(name);
        holder.splitTextView.setText((regRally.isSplit() ? context.getString(R.string.regrally_split) : context.getString(R.string.regrally_stage)) + split);
        holder.datetimeTextView.setText(dateFormatter.format(new Date(regRally.getDepartureTimestamp())) + " - " +
                Utils.cleanTimeText(timeFormatter.format(new Date(regRally.getDepartureTimestamp()))));

        // Visibility and the early label are reset on every bind, because a recycled row may carry
        // hidden views or the goal label from an earlier split row.
        holder.totalEarlyLabelTextView.setVisibility(View.VISIBLE);
        holder.totalEarlyValueTextView.setVisibility(View.VISIBLE);
        holder.totalLateLabelTextView.setVisibility(View.VISIBLE);
        holder.totalLateValueTextView.setVisibility(View.VISIBLE);
        holder.totalEarlyLabelTextView.setText(context.getString(R.string.regrally_detail_totalearly));

        boolean isOverflow = regRally.isOverflow();

        // A split row shows one result. A goal uses the early slot under the goal label. Otherwise
        // a positive total difference shows the result as late, and zero or negative shows it as
        // early. Overflow replaces the time with the overflow text.
        if (regRally.isSplit()) {
            String result;
            if (isOverflow) {
                result = context.getString(R.string.general_overflow);
            } else {
                result = Utils.formatTime(regRally.getLastSplitTotalDifferenceTime(), true, true, false);
            }

            if (regRally.isGoal()) {
                holder.totalLateLabelTextView.setVisibility(View.GONE);
                holder.totalLateValueTextView.setVisibility(View.GONE);
                holder.totalEarlyLabelTextView.setText(context.getString(R.string.regrally_goal));
                holder.totalEarlyValueTextView.setText(result);
            } else {
                if (regRally.getTotalDifferenceTime() > 0) {
                    holder.totalEarlyLabelTextView.setVisibility(View.GONE);
                    holder.totalEarlyValueTextView.setVisibility(View.GONE);
                    holder.totalLateValueTextView.setText(result);
                } else {
                    holder.totalLateLabelTextView.setVisibility(View.GONE);
                    holder.totalLateValueTextView.setVisibility(View.GONE);
                    holder.totalEarlyValueTextView.setText(result);
                }
            }
        } else {
            // Stage rows always show both totals, each replaced by the overflow text when the
            // entry has overflowed.
            holder.totalEarlyValueTextView.setText(isOverflow ? context.getString(R.string.general_overflow) : Utils.formatTime(regRally.getTotalEarlyTime(), true, true, false));
            holder.totalLateValueTextView.setText(isOverflow ? context.getString(R.string.general_overflow) : Utils.formatTime(regRally.getTotalLateTime(), true, true, false));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return regRallies.size();
    }

    /**
     * Add an item to the data set to display in the list.
     *
     * @param regRally item to add
     */
    public void addItem(RegRally regRally) {
        regRallies.add(regRally);
        notifyDataSetChanged();
    }

    /**
     * Update an item in the list
     *
     * @param regRally updated item
     */
    public void updateItem(RegRally regRally) {
        // Matches with equals and replaces only the first match. Without a match the list is
        // unchanged, but observers are still notified.
        for (int i = 0; i < regRallies.size(); i++) {
            if (regRallies.get(i).equals(regRally)) {
                regRallies.set(i, regRally);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Remove an item from the list
     *
     * @param position position of the item in the data set
     */
    public void remove(int position) {
        // The position must be a valid index; ArrayList.remove throws IndexOutOfBoundsException
        // otherwise.
        regRallies.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Remove all items from the list
     */
    public void clear() {
        regRallies.clear();
        notifyDataSetChanged();
    }

    /**
     * Stored as the row tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        ImageView chartImageView;
        TextView nameTextView;
        TextView splitTextView;
        TextView datetimeTextView;
        TextView totalEarlyLabelTextView;
        TextView totalEarlyValueTextView;
        TextView totalLateLabelTextView;
        TextView totalLateValueTextView;
    }
}
