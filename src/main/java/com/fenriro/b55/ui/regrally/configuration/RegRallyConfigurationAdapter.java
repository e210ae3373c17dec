/*
 * A list adapter that shows one row per child of a RegRally, each with a numbered split or stage
 * label and its configuration target time. SimpleAdapter gets null data and keys, so the row count
 * and content come only from getCount and getView, which read the RegRally set by updateItem. The
 * list stays empty until updateItem has been called.
 */
package com.fenriro.b55.ui.regrally.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.utils.Utils;

public class RegRallyConfigurationAdapter extends SimpleAdapter {

    private final Context context;
    private final int resource;
    private final LayoutInflater mInflater;
    private RegRally regRally;

    static class ViewHolder {
        TextView nameTextView;
        TextView timeTextView;
    }

    public RegRallyConfigurationAdapter(Context context, int resource) {
        // Null data and keys leave the superclass's own binding unused, and the overridden methods
        // supply everything.
        super(context, null, resource, null, null);
        this.resource = resource;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are inflated only when none is recycled, and the holder saves repeating
        // findViewById lookups on reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.nameTextView = convertView.findViewById(R.id.regrallyconf_list_element_textview_childname);
            holder.timeTextView = convertView.findViewById(R.id.regrallyconf_list_element_textview_childtime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The label uses a two-digit index starting from 1, so position 0 shows 01 and position 11
        // shows 12.
        holder.nameTextView.setText((regRally.isSplit() ? context.getString(R.string.regrally_split) :
                context.getString(R.string.regrally_stage)) + " " + String.format("%02d", (position + 1)));
        holder.timeTextView.setText(Utils.formatTime(regRally.getConfigurationTargetTime(position),
                true, true, false));

        return convertView;
    }

    @Override
    public int getCount() {
        // Returning 0 while regRally is null keeps getView from being called before updateItem.
        return (regRally == null) ? 0 : regRally.getChilds().size();
    }

    public void updateItem(RegRally regRally) {
        // The reference itself is stored, so the adapter reads the caller's object directly.
        this.regRally = regRally;
        notifyDataSetChanged();
    }

    /**
     * This requires updateItem to have been called, and it clears the children of the shared
     * RegRally object itself.
     */
    public void clear() {
        regRally.clearChilds();
        notifyDataSetChanged();
    }
}
