/*
 * Shows the splits of one lap of a race. It reads the race, lap index and display flags from the
 * fragment arguments, lists every split except the last, and puts the lap total and final segment
 * in a footer that cannot be selected. With no arguments the hosting activity is closed and the
 * unfilled layout is returned.
 */
package com.fenriro.b55.ui.race.splits;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.RaceLap;
import com.fenriro.b55.entities.RaceSplit;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RaceSplitFragment extends Fragment {

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.fragment_racesplit, container, false );
        Bundle args = getArguments();

        // Without arguments there is no race to show, so the activity is finished; the inflated
        // view is still returned because onCreateView must return a view.
        if (args == null)
        {
            getActivity().finish();
            return rootView;
        }

        Race race = (Race) args.getSerializable( Constants.EXTRA_RACE );
        boolean isWatch = args.getBoolean( Constants.EXTRA_IS_WATCH );
        // getInt falls back to 0 when a key is absent, which selects the first race and the first
        // lap.
        int racePosition = args.getInt( Constants.EXTRA_RACE_POSITION );
        int lapPosition =  args.getInt( Constants.EXTRA_LAP_POSITION );

        // Watch races are titled by their one-based position, so position 4 shows "05"; other
        // races show their own name.
        ListView list = (ListView) rootView.findViewById( android.R.id.list );
        ((TextView)(rootView.findViewById( R.id.racesplit_textview_name ))).setText( isWatch ?
                String.format( getString(R.string.race_watch_list_format ), String.format( "%02d", racePosition+1 )) :
                race.getName());
        TextView lapNameTextView = ((TextView)(rootView.findViewById( R.id.racesplit_textview_lapname )));
        lapNameTextView.setText(getString(R.string.race_detail_lap) + " " + String.format( "%02d", lapPosition+1 ));

        List<Map<String, String>> splitList = new ArrayList<>();
        // lapPosition must be a valid index into the race's laps, or get throws.
        List<RaceSplit> splits = race.getLaps().get(lapPosition).getSplits();
        // The last split is shown in the total footer instead of the list
        for (int i=0; i < splits.size()-1; i++ )
        {
            Map<String, String> elements = new HashMap<>();
            elements.put( "NAME", String.format( getString( R.string.chronoadd_list_split ), String.format( "%02d", i+1 )));
            elements.put( "SPLIT_TIME", Utils.formatTime( splits.get(i).getSplitTime(), true, true, true ) );
            elements.put( "SEGMENT_TIME", Utils.formatTime( splits.get( i ).getSegmentTime(), true, true, true ) );
            splitList.add( elements );
        }

        // The three keys map in order onto the three text views of each row.
        SimpleAdapter adapter = new SimpleAdapter( getActivity(), splitList,
                R.layout.listitem_splits, new String[]{ "NAME", "SPLIT_TIME", "SEGMENT_TIME" },
                new int[]{ R.id.splits_list_element_textview_splitname, R.id.splits_list_element_textview_splittime, R.id.splits_list_element_textview_segmenttime } );
        View footerView = inflater.inflate( R.layout.listitem_splits_total, list, false );

        long totalTime = race.getLaps().get(lapPosition).getTotalTime();
        // The final segment is the lap total minus the split time of the second-to-last split: a
        // total of 90000 with a previous split of 60000 gives 30000. With a single split the whole
        // total is the segment.
        long lastSegmentTime = ( splits.size() == 1 )?totalTime:totalTime-splits.get( splits.size()-2 ).getSplitTime();
        // An overflowed lap shows the overflow text in place of both footer times.
        boolean isLapOverflow = race.getLaps().get(lapPosition).isOverflow();
        ((TextView) footerView.findViewById( R.id.splitstotal_list_element_textview_totalvalue )).setText(
                isLapOverflow ? getString(R.string.general_overflow) : Utils.formatTime( totalTime, true, true, true ) );
        ((TextView) footerView.findViewById( R.id.splitstotal_list_element_textview_segmenttime )).setText(
                isLapOverflow ? getString(R.string.general_overflow) : Utils.formatTime( lastSegmentTime, true, true, true ) );

        // A zero-line selectable footer sits between the rows and the total footer. Both footers
        // are added before setAdapter, which older ListView versions require.
        TextView padding = new TextView( getActivity() );
        padding.setLines( 0 );
        list.addFooterView( padding, null, true );
        list.addFooterView( footerView, null, false );
        list.setAdapter( adapter );

        return rootView;
    }
}
