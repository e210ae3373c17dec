/*
 * Adapts a race's laps to a list with one row per lap, using SimpleAdapter only as a base: no map
 * data is passed, and getCount and getView read from the race instead. Rows are recycled through a
 * ViewHolder stored in each view's tag, and every bind sets the lap chart bitmap, the lap number,
 * the average speed with its unit, the total time or overflow text, and the best-lap highlight.
 * updateItem swaps in a new race and asks the list to redraw.
 */
package com.fenriro.b55.ui.race.laps;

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
import com.fenriro.b55.entities.RaceLap;
import com.fenriro.b55.ui.elements.RacingChart;
import com.fenriro.b55.utils.Utils;

public class RaceLapListAdapter extends SimpleAdapter
{
    private final Context context;
    private final int resource;
    private final LayoutInflater mInflater;

    private Race race;

    public RaceLapListAdapter(Context context, Race race, int resource)
    {
        // The null data and mappings are never read, because getView and getCount are overridden
        // to use the race.
        super(context, null, resource, null, null);
        this.resource = resource;
        this.race = race;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        RaceLap lap = race.getLaps().get(position);

        // Views are looked up once per newly inflated row and reused from the tag afterwards.
        if (convertView == null)
        {
            convertView = mInflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.chartImageView = (ImageView) convertView.findViewById(R.id.racelap_list_element_imageview_chart);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.racelap_list_element_textview_name);
            holder.bestLapTextView = (TextView) convertView.findViewById(R.id.racelap_list_element_textview_bestlap);
            holder.speedTextView = (TextView) convertView.findViewById(R.id.racelap_list_element_textview_speed);
            holder.totalTimeTextView = (TextView) convertView.findViewById(R.id.racelap_list_element_textview_totaltime);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The lap chart bitmap is drawn again on every bind, recycled rows included.
        Bitmap lapChart = RacingChart.drawLapChart(context, lap);
        holder.chartImageView.setImageBitmap(lapChart);

        // Rows are numbered from position plus one, so the first row is lap 1 in the two-digit
        // format.
        holder.nameTextView.setText(context.getString(R.string.race_detail_lap) + " " + String
                .format(context.getString(R.string.formatter_two_digit), position + 1));
        // Average speed is computed from the race length, and the unit label follows the race's
        // miles flag.
        holder.speedTextView.setText(String.format(context.getString(R.string.formatter_two_decimals),
                lap.getAverageSpeed(race.getLength())) + " " + context.getString(
                race.isMiles() ? R.string.race_speed_unit_mph : R.string.race_speed_unit_kmh));
        holder.totalTimeTextView.setText(
                lap.isOverflow() ? context.getString(R.string.general_overflow)
                        : Utils.formatTime(lap.getTotalTime(), true, true, true));

        // Both the highlighted and the plain state are set, because a recycled row keeps whatever
        // the previous lap left on it.
        convertView
                .setBackgroundResource(lap.isBestLap() ? R.color.main_color : android.R.color.transparent);
        holder.bestLapTextView.setVisibility(lap.isBestLap() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public int getCount()
    {
        return race.getLaps().size();
    }

    /**
     * Replaces the race that getView and getCount read, then notifies the list so the rows are
     * rebuilt.
     */
    public void updateItem(Race race)
    {
        this.race = race;

        notifyDataSetChanged();
    }

    static class ViewHolder
    {
        ImageView chartImageView;
        TextView nameTextView;
        TextView bestLapTextView;
        TextView speedTextView;
        TextView totalTimeTextView;
    }
}
