/*
 * A SimpleAdapter for the distance-unit list that inflates a row only when there is none to reuse,
 * then lets SimpleAdapter bind the map data into it.
 */
package com.fenriro.b55.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the Units of distance setting
 */
public class UnitDistanceAdapter extends SimpleAdapter {
    private final int resource;
    private final LayoutInflater mInflater;

    public UnitDistanceAdapter(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.resource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView spares a layout inflation for each row that scrolls into view.
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(resource, parent, false);
        }

        return super.getView(position, row, parent);
    }

}
