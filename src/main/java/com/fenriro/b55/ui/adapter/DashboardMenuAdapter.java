/*
 * Supplies the dashboard menu rows from two parallel resource arrays, one of title strings and one
 * of icons, chosen by pilot or sport mode. enablePilotMode loads both arrays into int id arrays.
 * getView reads those arrays by position, together with a saved count from DashboardRedirection
 * that appears as a badge. enablePilotMode does not call notifyDataSetChanged, so a caller
 * switching modes after construction has to refresh the list itself.
 */
package com.fenriro.b55.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.utils.DashboardRedirection;

/**
 * Dashboard Menu adapter
 */
public class DashboardMenuAdapter extends BaseAdapter {

    /**
     * Indexed in step with mCurrentMenuIcons; enablePilotMode replaces both together.
     */
    private int[] mCurrentMenuTitles;
    private int[] mCurrentMenuIcons;

    private final Context mCtx;
    private final LayoutInflater mInflater;
    private final int mRes;
    /**
     * Passed to DashboardRedirection so the badge counts match the menu that is shown.
     */
    private boolean isPilotMode;

    /**
     * Constructor
     */
    public DashboardMenuAdapter(Context context, int resource, boolean isPilotMode) {
        this.mCtx = context;

        this.mRes = resource;
        this.isPilotMode = isPilotMode;
        mInflater = LayoutInflater.from(mCtx);
        enablePilotMode(isPilotMode);
    }

    /**
     * Adds pilot mode to the adapter
     */
    public void enablePilotMode(boolean isPilotMode) {

        this.isPilotMode = isPilotMode;

        TypedArray stringTitles;
        TypedArray imageIcons;

        if (isPilotMode) {
            stringTitles = mCtx.getResources().obtainTypedArray(R.array.menu_pilot_titles);
            imageIcons = mCtx.getResources().obtainTypedArray(R.array.menu_pilot_icons);
        } else {
            stringTitles = mCtx.getResources().obtainTypedArray(R.array.menu_sport_titles);
            imageIcons = mCtx.getResources().obtainTypedArray(R.array.menu_sport_icons);
        }

        // Both arrays take the title array's length, so the title resource decides how many menu
        // rows exist.
        this.mCurrentMenuTitles = new int[stringTitles.length()];
        this.mCurrentMenuIcons = new int[stringTitles.length()];

        for (int i = 0; i < stringTitles.length(); ++i) {
            // getResourceId returns -1 for an entry that is not a resource reference.
            this.mCurrentMenuTitles[i] = stringTitles.getResourceId(i, -1);
            this.mCurrentMenuIcons[i] = imageIcons.getResourceId(i, -1);
        }

        // TypedArrays have to be recycled after use; the ids were copied out above, so the arrays
        // are not needed any more.
        stringTitles.recycle();
        imageIcons.recycle();
    }

    @Override
    public int getCount() {
        return mCurrentMenuTitles.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the title's string resource id, boxed, not the title text.
        return this.mCurrentMenuTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so the lookups by id happen
        // only when a row is first inflated.
        if (row == null) {
            row = mInflater.inflate(mRes, parent, false);
            holder = new ViewHolder();

            holder.iconImageView = row.findViewById(R.id.dashboard_listitem_icon);
            holder.titleTextView = row.findViewById(R.id.dashboard_listitem_title);
            holder.quantityTextView = row.findViewById(R.id.dashboard_listitem_quantity);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.iconImageView.setImageResource(mCurrentMenuIcons[position]);
        holder.titleTextView.setText(mCtx.getString(mCurrentMenuTitles[position]));
        int quantity = DashboardRedirection.getSavedQuantityForPosition(position, this.isPilotMode);
        // Visibility is set on every call because a recycled row may still show the badge of its
        // previous position; a count of zero or less hides it.
        holder.quantityTextView.setVisibility(quantity > 0 ? View.VISIBLE : View.GONE);
        if (quantity > 0) {
            holder.quantityTextView.setText(String.valueOf(quantity));
        }
        return row;
    }

    /**
     * View holder containing Menu elements
     */
    static class ViewHolder {
        ImageView iconImageView;
        TextView titleTextView;
        TextView quantityTextView;
    }
}
