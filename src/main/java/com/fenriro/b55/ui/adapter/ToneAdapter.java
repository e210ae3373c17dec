package com.fenriro.b55.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for the Tone setting. The row layout's root is a Checkable text view (a
 * CheckedTextView), so a CHOICE_MODE_SINGLE ListView marks the checked tone on it.
 */
public class ToneAdapter extends ArrayAdapter<String> {
    private final int resource;
    private final LayoutInflater mInflater;

    public ToneAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
        this.resource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The ListView sets the checked state on the returned row after this call.
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(resource, parent, false);
        }
        ((TextView) row).setText(getItem(position));
        return row;
    }
}
