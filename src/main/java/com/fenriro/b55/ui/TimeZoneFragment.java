/*
 * Shows a searchable, single-choice list of time zones and returns the tapped one to the calling
 * activity as its result. onCreateView builds one map per available zone ID that has a city, sorts
 * the maps, and puts an automatic header row above them. The header takes list position 0, so
 * every zone item sits one position lower. The search field drives ZoneAdapter's filter. After
 * each filter pass, setSelection checks the previously selected zone again; that zone is tracked
 * by map identity in selectedTimezone.
 */
package com.fenriro.b55.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.elements.TimeZoneComparator;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TimeZoneFragment extends Fragment
{
    private ListView zoneListView;
    /**
     * Zone ID passed in by the caller. It may also be the automatic-format string, which
     * setSelection treats as the header row.
     */
    private String selectedTimezoneID;
    /**
     * The very map object built for selectedTimezoneID. Filtering compares against it by
     * reference, so it must be the same instance the adapter's lists hold. It stays null when the
     * ID is missing or has no city.
     */
    private Map<String, String> selectedTimezone = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_timezone, container, false);

        // Offsets are taken at this instant, so daylight saving at the caller's time decides the
        // value, for example whether a zone shows +01:00 or +02:00.
        long currentTime = getActivity().getIntent().getLongExtra("time", new Date().getTime());
        selectedTimezoneID = getActivity().getIntent().getStringExtra("timezoneID");


        // Build timezones list
        List<Map<String, String>> timezones = new ArrayList<>();
        // Only IDs for which Utils returns a city are listed; all others are dropped.
        for (String id : TimeZone.getAvailableIDs())
        {
            TimeZone tz = TimeZone.getTimeZone(id);
            int offset = tz.getOffset(currentTime);

            // Division truncates toward zero and the remainder keeps the sign, so both parts go
            // through Math.abs and the sign is added separately. For example, -16200000 ms gives
            // hours -4 and minutes -270 % 60 = -30, printed as -04:30. An offset of zero prints
            // +00:00.
            String offsetRepresentation = (offset >= 0 ? "+" : "-") + String.format(Locale.getDefault(), "%02d:%02d", Math.abs(offset / (60 * 60 * 1000)), Math.abs((offset / (60 * 1000)) % 60));
            String city          = Utils.getCityForTimezoneID(id, true);

            if (city != null)
            {
                Map<String, String> element = new HashMap<>();
                element.put(Constants.EXTRA_TIMEZONE_TIMEZONEID, id);
                element.put(Constants.EXTRA_TIMEZONE_CITY, city);
                element.put(Constants.EXTRA_TIMEZONE_OFFSET, Long.toString(offset));
                element.put(Constants.EXTRA_TIMEZONE_OFFSETREPRESENTATION, offsetRepresentation);
                timezones.add(element);

                if (id.equals(selectedTimezoneID))
                {
                    selectedTimezone = element;
                }
            }
        }
        // Sorting after selectedTimezone is captured is harmless, because it holds the map and not
        // an index.
        Collections.sort(timezones, new TimeZoneComparator());


        // Set Listview adapter
        zoneListView = (ListView)rootView.findViewById(R.id.timezone_listview);
        // Single choice mode is what lets setItemChecked in setSelection highlight exactly one
        // row.
        zoneListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        zoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String timezoneID;

                // Position 0 is the automatic header. adapterView.getAdapter() returns the list's
                // header-wrapping adapter, so getItem(position) already allows for the header
                // offset.
                if (position > 0)
                {
                    Map<String, String> item = (Map<String, String>) adapterView.getAdapter().getItem(position);
                    timezoneID = item.get(Constants.EXTRA_TIMEZONE_TIMEZONEID);
                }
                else
                {
                    // The automatic choice is returned as this string in place of a zone ID.
                    timezoneID = getString(R.string.time_timezone_format_automatic);
                }

                Intent intent = new Intent();
                intent.putExtra(Constants.EXTRA_TIMEZONE_TIMEZONEID, timezoneID);
                // Picking a row ends the screen at once and hands the ID back with RESULT_OK.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        // The adapter keeps a reference to the timezones list itself, so filtering rewrites that
        // same list.
        final ZoneAdapter adapter = new ZoneAdapter(getActivity(),
                timezones,
                R.layout.listitem_timezone,
                new String[]{Constants.EXTRA_TIMEZONE_CITY, Constants.EXTRA_TIMEZONE_OFFSETREPRESENTATION },
                new int[]{android.R.id.text1, android.R.id.text2 });

        // Add automatic timezone
        View automaticListItem = inflater.inflate(R.layout.listitem_timezone, null, false);
        TextView textview = (TextView)automaticListItem.findViewById(android.R.id.text1);
        textview.setText(getString(R.string.time_timezone_list_automatic));
        textview.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Bold.ttf"));
        textview.setHeight(Utils.convertDpToPx(getActivity(), 40));
        textview.setGravity(Gravity.CENTER_VERTICAL);
        // The header is added before setAdapter, so the list wraps the adapter with the header at
        // position 0.
        zoneListView.addHeaderView(automaticListItem);
        zoneListView.setAdapter(adapter);


        // Set search EditText listener
        EditText editText = (EditText)rootView.findViewById(R.id.timezone_edittext_search);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Filtering runs asynchronously. The listener fires only after the adapter's data
                // has been replaced.
                adapter.getFilter().filter(s, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count)
                    {
                        // getItem indexes the filtered list without the header, hence i + 1 for
                        // the list position. If the selected zone was filtered out, -1 clears the
                        // check.
                        for (int i=0; i<adapter.getCount(); i++)
                        {
                            if (adapter.getItem(i) == selectedTimezone)
                            {
                                setSelection(i + 1);
                                return;
                            }
                        }

                        setSelection(-1);
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        if (selectedTimezoneID != null)
        {
            // If selectedTimezone is null, indexOf returns -1 and the position becomes 0, the
            // header. setSelection then checks that row only for the automatic ID and does nothing
            // otherwise.
            setSelection(timezones.indexOf(selectedTimezone) + 1);
        }

        return rootView;
    }

    /**
     * Checks a row and scrolls near it. The automatic ID always checks the header and ignores
     * position; otherwise nothing happens until a zone has been matched. -1 clears any check and
     * scrolls to the top. Any other position is checked and scrolled to sit three rows below the
     * top where possible: position 10 scrolls to row 7, and position 2 to row 0.
     */
    private void setSelection(int position)
    {
        if (getString(R.string.time_timezone_format_automatic).equals(selectedTimezoneID))
        {
            // Use automatic timezone
            zoneListView.setItemChecked(0, true);
        }
        else if (selectedTimezone != null)
        {
            if (position == -1)
            {
                zoneListView.clearChoices();
                zoneListView.setSelection(0);
            }
            else
            {
                zoneListView.setItemChecked(position, true);
                zoneListView.setSelection(Math.max(position - 3, 0));
            }
        }
    }

    /**
     * A SimpleAdapter whose data list is replaced in place by a custom filter that matches city
     * names.
     */
    private class ZoneAdapter extends SimpleAdapter implements Filterable
    {
        /**
         * The same list instance that SimpleAdapter displays, so clearing and refilling it changes
         * the visible rows.
         */
        private List<Map<String, String>> mData;
        /**
         * Snapshot of the full list, copied on the first filter pass, because mData is emptied on
         * every publish.
         */
        private List<Map<String, String>> mUnfilteredData;
        private ZoneFilter mZoneFilter;


        public ZoneAdapter(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
            mData = data;
        }

        @Override
        public Filter getFilter()
        {
            if (mZoneFilter == null) {
                mZoneFilter = new ZoneFilter();
            }
            return mZoneFilter;
        }

        private class ZoneFilter extends Filter
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();

                // Filter runs this off the UI thread. The copy is taken here, before any
                // publishResults has cleared mData.
                if (mUnfilteredData == null)
                {
                    mUnfilteredData = new ArrayList<>(mData);
                }

                // An empty query restores the full list. Whitespace-only text reaches the else
                // branch instead, where trimming leaves an empty string that every city contains.
                if (constraint == null || constraint.length() == 0)
                {
                    filterResults.values = mUnfilteredData;
                    filterResults.count = mUnfilteredData.size();
                }
                else
                {
                    // Decomposing accents with NFD and dropping non-ASCII characters turns "Zürich
                    // " into "ZURICH". Cities are compared unchanged, so a match needs the stored
                    // city to contain that uppercase text anywhere, not only at its start.
                    String prefixString = Normalizer.normalize(constraint.toString().trim(), Normalizer.Form.NFD)
                                                    .replaceAll("[^\\p{ASCII}]", "")
                                                    .toUpperCase();

                    List<Map<String, String>> filteredTimezones = new ArrayList<>();
                    for (Map<String, String> timezone : mUnfilteredData)
                    {
                        String city = timezone.get(Constants.EXTRA_TIMEZONE_CITY);
                        if (city.contains(prefixString))
                        {
                            filteredTimezones.add(timezone);
                        }
                    }
                    filterResults.values = filteredTimezones;
                    filterResults.count = filteredTimezones.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults)
            {
                // Clearing mData leaves mUnfilteredData intact, since that is a separate copy.
                mData.clear();
                if (filterResults.values != null)
                {
                    mData.addAll((List<Map<String, String>>)filterResults.values);
                    notifyDataSetChanged();
                }
            }
        }
    }
}
