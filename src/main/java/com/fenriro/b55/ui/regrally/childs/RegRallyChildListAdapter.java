/*
 * Feeds a list with one row per child of a RegRally, overriding SimpleAdapter's row count and row
 * building to read the rally directly instead of a map list. Each row shows a numbered split or
 * stage name and the target time. It also shows the measured time, an overflow marker or a
 * not-available text, plus a difference shown only for achieved children. updateItem swaps in a
 * new RegRally and redraws.
 */
package com.fenriro.b55.ui.regrally.childs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.RegRallyChild;
import com.fenriro.b55.utils.Utils;

/**
 * Adapter for the reg rally child list
 *
 */
public class RegRallyChildListAdapter extends SimpleAdapter {

    private final int resource;
    private RegRally regRally;
    private final Context context;

    private final LayoutInflater mInflater;


	public RegRallyChildListAdapter(Context context, RegRally regRally, int resource) {
        // The data list and key mapping are passed as null; rows come from regRally through
        // getCount and getView instead.
        super(context, null, resource, null, null);
        this.resource = resource;
        this.regRally = regRally;
        this.context = context;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView;
        ViewHolder viewHolder;

        // position runs from 0 to getCount() - 1, so it indexes the children list directly.
        RegRallyChild regRallyChild = regRally.getChilds().get(position);

        // On a fresh row the TextViews are looked up once and stored in the tag; recycled rows
        // reuse them from the tag.
        if (view == null) {

            rowView = mInflater.inflate(resource, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.nameTextView = (TextView) rowView.findViewById(R.id.regrallychild_list_element_textview_name);
            viewHolder.targetTimeTextView = (TextView) rowView.findViewById(R.id.regrallychild_list_element_textview_targettime);
            viewHolder.measuredTimeTextView = (TextView) rowView.findViewById(R.id.regrallychild_list_element_textview_measuredtime);
            viewHolder.differenceTimeLabelTextView = (TextView) rowView.findViewById(R.id.regrallychild_list_element_textview_difference_label);
            viewHolder.differenceTimeValueTextView = (TextView) rowView.findViewById(R.id.regrallychild_list_element_textview_difference_value);
            rowView.setTag(viewHolder);
        } else {
            rowView = view;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        //Calculate difference time
        long difference = regRallyChild.getDifference();
        // A goal takes precedence; otherwise a positive difference is late, and zero or negative
        // is early. For example, a difference of 0 on a non-goal child shows as early.
        int differenceTextResource = (regRallyChild.isGoal()) ? R.string.regrally_goal : (difference > 0) ? R.string.regrally_late : R.string.regrally_early;
        boolean overflow = regRallyChild.isOverflow();

        //Update item
        viewHolder.nameTextView.setText(context.getString((regRally.isSplit())?R.string.regrally_split:R.string.regrally_stage) + " " + String.format(context.getString(R.string.formatter_two_digit), position + 1));
        viewHolder.targetTimeTextView.setText(Utils.formatTime(regRallyChild.getTargetTime(), true, true, false));
        // There are three cases: a not-achieved child shows N/A, an achieved child with overflow
        // shows the overflow text, and otherwise the formatted measured time is shown.
        viewHolder.measuredTimeTextView.setText((regRallyChild.isAchieved()) ? (!overflow) ? Utils.formatTime(regRallyChild.getMeasuredTime(), true, true, false) : context.getString(R.string.general_overflow): context.getString(R.string.regrally_detail_na));
        if (regRallyChild.isAchieved()){
            viewHolder.differenceTimeLabelTextView.setVisibility(View.VISIBLE);
            viewHolder.differenceTimeValueTextView.setVisibility(View.VISIBLE);

            viewHolder.differenceTimeLabelTextView.setText(context.getString(differenceTextResource));
            viewHolder.differenceTimeValueTextView.setText((!overflow) ? Utils.formatTime(difference, true, true, false) : context.getString(R.string.general_overflow));
        } else {
            // Visibility must be reset here because a recycled row may still have its difference
            // views visible from an achieved child.
            viewHolder.differenceTimeLabelTextView.setVisibility(View.GONE);
            viewHolder.differenceTimeValueTextView.setVisibility(View.GONE);
        }

        return rowView;
    }

    @Override
    public int getCount() {
        // The count follows the current rally's children, so it changes after updateItem.
        return regRally.getChilds().size();
    }

    public void updateItem(RegRally regRally){
        // Only the reference is replaced; notifyDataSetChanged makes the list re-query getCount
        // and getView.
        this.regRally = regRally;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView nameTextView;
        TextView targetTimeTextView;
        TextView measuredTimeTextView;
        TextView differenceTimeLabelTextView;
        TextView differenceTimeValueTextView;
    }
}
