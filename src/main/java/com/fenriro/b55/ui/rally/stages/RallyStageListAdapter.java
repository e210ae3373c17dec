/*
 * Supplies list rows for the stages of one rally, one row per stage. Each row shows a bitmap chart
 * of the stage, a 1-based stage name, its departure date and time, and either its total time with
 * the penalty added or an overflow text. The context must be RallyStageActivity, because the
 * formatters read its isDDMM and isAMPM flags. updateItem swaps in a new rally and redraws the
 * list.
 */
package com.fenriro.b55.ui.rally.stages;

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
import com.fenriro.b55.entities.RallyStage;
import com.fenriro.b55.ui.elements.RacingChart;
import com.fenriro.b55.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RallyStageListAdapter extends SimpleAdapter {

    private final LayoutInflater mInflater;
    private final Context context;
    private final int resource;

    private Rally rally;

    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;

    public RallyStageListAdapter(Context context, Rally rally, int resource) {
        // The SimpleAdapter data and mappings are null, because getCount and getView are
        // overridden to read the rally instead.
        super(context, null, resource, null, null);
        this.resource = resource;
        this.rally = rally;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Kept as the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        ImageView chartImageView;
        TextView nameTextView, datetimeTextView, totalTimeLabelTextView ,totalTimeTextView;
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        RallyStage rallyStage = rally.getStages().get(position);
        if (convertView == null) {
            // inflate the layout
            convertView = mInflater.inflate(resource, parent, false);

            // Prepare dateTime formatter
            dateFormatter = Utils.prepareDateFormatter(((RallyStageActivity)context).isDDMM);
            timeFormatter = Utils.prepareTimeFormatter(((RallyStageActivity)context).isAMPM, true);

            // Creating a views holder
            viewHolder = new ViewHolder();
            viewHolder.chartImageView = (ImageView) convertView.findViewById(R.id.rallystage_list_element_imageview_chart);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.rallystage_list_element_textview_name);
            viewHolder.datetimeTextView = (TextView) convertView.findViewById(R.id.rallystage_list_element_textview_datetime);
            viewHolder.totalTimeLabelTextView = (TextView) convertView.findViewById(R.id.rallystage_list_element_textview_totaltime_label);
            viewHolder.totalTimeTextView = (TextView) convertView.findViewById(R.id.rallystage_list_element_textview_totaltime);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The stage chart bitmap is drawn again on every bind, including for recycled rows.
        Bitmap bitmap = RacingChart.drawStageChart(context, rallyStage);
        viewHolder.chartImageView.setImageBitmap(bitmap);
        // Position 0 is shown as stage 1, formatted with formatter_two_digit.
        viewHolder.nameTextView.setText(context.getString(R.string.rally_detail_stage) + " " + String.format(context.getString(R.string.formatter_two_digit), position + 1));
        // The date and the time both come from the stage's departure timestamp.
        viewHolder.datetimeTextView.setText(dateFormatter.format(new Date(rallyStage.getDepartureTimestamp()))
                                            + " - "
                                            + Utils.cleanTimeText(timeFormatter.format(new Date(rallyStage.getDepartureTimestamp()))));
        viewHolder.totalTimeLabelTextView.setText(rallyStage.isFixedTime() ? R.string.rally_stage_fixedtime : R.string.rally_total_time);
        // Overflowed stages show the overflow text instead of a time. Otherwise the total time
        // plus the penalty is formatted, both in milliseconds.
        viewHolder.totalTimeTextView.setText(rallyStage.isOverflow() ?  context.getString(R.string.general_overflow) : Utils.formatTime(rallyStage.getTotalTime() + rallyStage.getPenalty(), true, true, true));
        return convertView;
    }

    public int getCount() {
        // The row count follows the stage count of the rally currently held.
        return rally.getStages().size();
    }

    /**
     * Replaces the rally and asks the list to rebind every visible row.
     */
    public void updateItem(Rally rally){
        this.rally = rally;
        notifyDataSetChanged();
    }
}
