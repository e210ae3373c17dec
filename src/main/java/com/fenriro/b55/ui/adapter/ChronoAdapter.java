/*
 * Lists lap times from a caller-owned list of string maps and highlights one row as the best lap.
 * addItem, remove and clear change that list directly and then notify the view, and remove also
 * renumbers every NAME entry; setBestLap only moves the highlight index.
 */
package com.fenriro.b55.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenriro.b55.R;

import java.util.List;
import java.util.Map;

public class ChronoAdapter extends SimpleAdapter {
private final Context context;
/**
 * This is the same list object the caller passed in and that SimpleAdapter binds from, so edits
 * here are seen by both.
 */
private final List<Map<String, String>> data;
private final int resource;
private final LayoutInflater mInflater;
/**
 * -1 means no row is highlighted, because no position equals it; remove keeps the index on the
 * same lap.
 */
private int bestLapPosition = -1;

public ChronoAdapter(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to) {
super(context, data, resource, from, to);
this.context = context;
this.data = data;
this.resource = resource;
mInflater = LayoutInflater.from(context);
}

 public View getView(int position, View convertView, ViewGroup parent) {
// A new row is inflated on every call, so a row that was highlighted earlier never carries its
// colours into a plain position.
View row = mInflater.inflate(resource, parent, false);
if(position == bestLapPosition) {
row.setBackgroundResource(R.color.main_color);
((TextView) row.findViewById(R.id.laptimer_list_element_textview_name)).setTextColor(Color.BLACK);
((TextView) row.findViewById(R.id.laptimer_list_element_textview_time)).setTextColor(Color.BLACK);
row.findViewById(R.id.laptimer_list_element_button_bestlap).setVisibility(View.VISIBLE);
}

// SimpleAdapter fills in the texts from the map into this row and keeps the colours set above.
return super.getView(position, row, parent);
}

/**
 * Add lap timer data to the layout
 * */
public void addItem(Map<String, String> dat) {
data.add(dat);
notifyDataSetChanged();
}

/**
* Remove a lap timer data on an item click
* */
public void remove(int position) {
data.remove(position);
// The highlighted row moves up with the rows below the removed one, or goes with it.
if(position < bestLapPosition) {
bestLapPosition--;
} else if(position == bestLapPosition) {
bestLapPosition = -1;
}

// resetting names
for(int i=0; i<data.size(); i++) {
Map<String,String> item = data.get(i);
// Names are renumbered from 1 with two digits: after removing the second of four rows, the former
// third row gets "02" in chrono_phone_format.
item.put("NAME", String.format(context.getString(R.string.chrono_phone_format), String.format("%02d", i+1)));
}
notifyDataSetChanged();
}

/**
 * The position is an index into the current list; passing -1 clears the highlight.
 */
public void setBestLap(int position) {
bestLapPosition = position;
notifyDataSetChanged();
}

public void clear() {
data.clear();
notifyDataSetChanged();
}
}
