/*
 * Shows the date-format choices and gives each row a help icon that opens a SimpleDialogFragment
 * with that row's title and message. The help text is picked by row position, 0 to 3, so the list
 * order must match the switch cases. The adapter's context has to be an AppCompatActivity, because
 * the dialog is shown with its support fragment manager.
 */
package com.fenriro.b55.ui.adapter;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;

import java.util.List;
import java.util.Map;

/**
 *Adapter for the Date type  setting
 */
public class WeekFormatAdapter extends SimpleAdapter {

    private final Context context;
    private final int resource;
    private final LayoutInflater mInflater;

    public WeekFormatAdapter(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.resource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(resource, parent, false);
        }

        View helpIcon = row.findViewById(R.id.weekformat_imageview_help);
        // A new listener is set on every call, so a recycled row's icon opens help for its current
        // position, not the one it was first built for.
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int titleRes = 0, descRes = 0;
                // Positions 0 to 3 map to the iso, iso2, us and arabic string pairs; any other
                // position leaves both ids at 0.
                switch (position) {
                    case 0:
                        titleRes = R.string.date_type_iso_help_title;
                        descRes = R.string.date_type_iso_help_message;
                        break;
                    case 1:
                        titleRes = R.string.date_type_iso2_help_title;
                        descRes = R.string.date_type_iso2_help_message;
                        break;
                    case 2:
                        titleRes = R.string.date_type_us_help_title;
                        descRes = R.string.date_type_us_help_message;
                        break;
                    case 3:
                        titleRes = R.string.date_type_arabic_help_title;
                        descRes = R.string.date_type_arabic_help_message;
                        break;
                }

                SimpleDialogFragment f = SimpleDialogFragment.newInstance(context.getString(titleRes), context.getString(descRes));
                // Every help dialog shown from this list uses the "info" tag.
                f.show(((AppCompatActivity) context).getSupportFragmentManager(), "info");
            }
        });

        return super.getView(position, row, parent);
    }

}
