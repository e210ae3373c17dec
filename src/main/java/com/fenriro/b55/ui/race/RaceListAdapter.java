/*
 * Fills race list rows from the adapter's own races list rather than SimpleAdapter's map data, so
 * getCount and getView read that list, and the item methods edit it and then refresh the list
 * view. Each row shows a chart bitmap, a numbered name, the departure date and time, the length,
 * the average speed and the total time. In watch mode a saved icon appears when a phone race from
 * the hosting RaceActivity is similar. The context must be a RaceActivity, because the constructor
 * and getView cast it.
 */
package com.fenriro.b55.ui.race;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Race;
import com.fenriro.b55.ui.elements.RacingChart;
import com.fenriro.b55.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RaceListAdapter extends SimpleAdapter {

    private final Context context;
    private final int resource;
    private final LayoutInflater mInflater;
    /**
     * Row source; an index in this list is the row position in the list view.
     */
    private final List<Race> races = new ArrayList<Race>();
    private boolean isWatchData;
    /**
     * Phone races fetched once from the activity, and only in watch mode; it stays null otherwise
     * and is read only when isWatchData is true.
     */
    private List<Race> phoneRaces;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;

    static class ViewHolder {
        ImageView chartImageView;
        ImageView savedImageView;

        TextView nameTextView;
        TextView datetimeTextView;
        TextView lengthTextView;
        TextView speedTextView;
        TextView totalTimeTextView;
    }

    public RaceListAdapter(Context context, int resourceId, boolean isWatchData) {
        // Call to the super class constructor has to be valid
        super(context, null, resourceId, null, null);

        resource = resourceId;
        this.context = context;
        this.isWatchData = isWatchData;
        mInflater = LayoutInflater.from(context);
        if (isWatchData) {
            phoneRaces = ((RaceActivity) context).getPhoneRaces();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;
        if (convertView == null) {
            v = mInflater.inflate(resource, parent, false);
            // The formatters are rebuilt from the activity's day/month and AM/PM settings whenever
            // a new row is inflated, and all rows share them.
            dateFormatter = Utils.prepareDateFormatter(((RaceActivity) context).isDDMM);
            timeFormatter = Utils.prepareTimeFormatter(((RaceActivity) context).isAMPM, true);
            holder = new ViewHolder();
            holder.chartImageView = (ImageView) v.findViewById(R.id.race_list_element_imageview_chart);
            holder.savedImageView = (ImageView) v.findViewById(R.id.race_list_element_imageview_saved);

            holder.nameTextView = (TextView) v.findViewById(R.id.race_list_element_textview_name);
            holder.datetimeTextView = (TextView) v.findViewById(R.id.race_list_element_textview_datetime);
            holder.lengthTextView = (TextView) v.findViewById(R.id.race_list_element_textview_length);
            holder.speedTextView = (TextView) v.findViewById(R.id.race_list_element_textview_speed);
            holder.totalTimeTextView = (TextView) v.findViewById(R.id.race_list_element_textview_totaltime);

            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        Race race = races.get(position);

        // Race chart data
        Bitmap bitmap = RacingChart.drawRaceChart(context, race);
        holder.chartImageView.setImageBitmap(bitmap);

        // Saved icon
        holder.savedImageView.setVisibility(View.GONE);
        if (isWatchData) {
            for (int i = 0; i < phoneRaces.size(); i++) {
                if (phoneRaces.get(i).isSimilarTo(race)) {
                    holder.savedImageView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        // Name
        String text = String.format(context.getString(isWatchData ? R.string.race_watch_list_format : R.string.race_phone_format), String.format("%02d", position + 1));
        if (!isWatchData) {
            text += " " + race.getName();
        }
        boolean isOverflow = race.isOverflow();
        holder.nameTextView.setText(text);

        // Datetime
        text = dateFormatter.format(new Date(race.getDepartureTimestamp())) + " - " + Utils.cleanTimeText(timeFormatter.format(new Date(race.getDepartureTimestamp())));
        holder.datetimeTextView.setText(text);

        // Length
        text = String.format(context.getString(R.string.formatter_three_decimals), race.getTotalLength()) + " " + context.getString(race.isMiles() ? R.string.race_length_unit_mi : R.string.race_length_unit_km);
        holder.lengthTextView.setText(text);

        // Average speed
        text = String.format(context.getString(R.string.formatter_two_decimals), race.getAverageSpeed()) + " " + context.getString(race.isMiles() ? R.string.race_speed_unit_mph : R.string.race_speed_unit_kmh);
        holder.speedTextView.setText(text);

        // Total time
        text = isOverflow ? context.getString(R.string.general_overflow) : Utils.formatTime(race.getTotalTime(), true, true, true);
        holder.totalTimeTextView.setText(text);

        return v;
    }

    @Override
    public int getCount() {
        return races.size();
    }

    public void addItem(Race race) {
        races.add(race);
        notifyDataSetChanged();
    }

    public void updateItem(Race updatedRace) {
        for (int i = 0; i < races.size(); i++) {
            // Matches with equals and replaces only the first hit; the list view is refreshed even
            // if nothing matched.
            if (races.get(i).equals(updatedRace)) {
                races.set(i, updatedRace);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // The position must be a valid index in races.
        races.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        races.clear();
        notifyDataSetChanged();
    }
}
