/*
 * Lists the chronos of a run with a totals footer, the run's start date and time, and delete and
 * save buttons. The run is either one being received from the watch or an existing run shown in
 * details mode. Chronos arrive one by one through onChronoAdded and are added to the adapter as
 * they come. The three summaries arrive separately, and the distance summary triggers
 * handleChronoSummary to build the Run, the footer and the start time. Events that come in before
 * the view exists are stored and replayed in onCreateView.
 */
package com.fenriro.b55.ui.chronos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Chrono;
import com.fenriro.b55.entities.ChronoSummaryDistance;
import com.fenriro.b55.entities.ChronoSummaryStart;
import com.fenriro.b55.entities.ChronoSummaryTotal;
import com.fenriro.b55.entities.Run;
import com.fenriro.b55.entities.RunDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.ui.adapter.ChronoAdapter;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.interfaces.ChronoListener;
import com.fenriro.b55.ui.interfaces.ChronoSummaryListener;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChronoWatchListFragment extends Fragment implements ChronoListener, ChronoSummaryListener
{
    // Current chrono mode
    private boolean isLapTimer;
    // If we are displaying an existing run, or a new one being recorded
    private boolean isDetails;
    // Chronos received for the current run.
    private final ArrayList<Chrono> chronos = new ArrayList<>();

    /**
     * All three summaries are stored as they arrive and reset to null by onRunDelete.
     * handleChronoSummary reads the total and start summaries unchecked once the distance summary
     * is present.
     */
    private ChronoSummaryTotal chronoSummaryTotal;
    private ChronoSummaryDistance chronoSummaryDistance;
    private ChronoSummaryStart chronoSummaryStart;

    /**
     * Built in handleChronoSummary from a copy of the chronos. The details-mode delete, the save
     * button and isRunInDb all read it.
     */
    private Run currentRun;
    /**
     * Kept so that readFormatFlags can look for format flags passed in the arguments.
     */
    private Bundle activityArgs;

    private ChronoAdapter chronoAdapter;

    private TextView emptyView;
    private ListView chronoListView;
    private Button deleteButton;
    private Button saveButton;
    /**
     * The current totals footer. addTotalTime replaces it with each new inflation, and
     * removeTotalTime removes only the one held here.
     */
    private View footerView;

    private TextView startDateTextView;
    private TextView startTimeTextView;
    private RelativeLayout starttimeLayout;

    /**
     * Filled by readFormatFlags before any date or time is formatted.
     */
    private boolean isDDMM;
    private boolean isAMPM;
    /**
     * Set by setDisconnectMode so that the empty text is shown again whenever the view is
     * recreated.
     */
    private boolean isDisconnectedMode = false;

    public static ChronoWatchListFragment newInstance()
    {
        return new ChronoWatchListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_chrono_watch_list, container, false);

        this.chronoListView = (ListView) rootView.findViewById(android.R.id.list);
        this.emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        this.deleteButton = (Button) rootView.findViewById(R.id.chrono_button_delete);
        this.saveButton = (Button) rootView.findViewById(R.id.chrono_button_save);
        this.startDateTextView = (TextView) rootView.findViewById(R.id.chrono_textview_starttime_date);
        this.startTimeTextView = (TextView) rootView.findViewById(R.id.chrono_textview_starttime_time);
        this.starttimeLayout = (RelativeLayout) rootView.findViewById(R.id.chrono_layout_starttime);

        // With no arguments both flags stay false, which means a split run being received from the
        // watch.
        activityArgs = this.getArguments();
        if (activityArgs != null)
        {
            this.isLapTimer = activityArgs.getBoolean(Constants.EXTRA_CHRONO_IS_LAPTIMER);
            this.isDetails = activityArgs.getBoolean(Constants.EXTRA_CHRONO_IS_DETAILS);
        }

        emptyView.setText(getString(this.isLapTimer ? R.string.laptimer_list_watch_empty : R.string.chronoadd_list_watch_empty));
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Details mode deletes the one run being shown; otherwise the texts describe
                // deleting everything on the watch.
                int stringTitle = isDetails ? R.string.general_delete : R.string.general_deleteall;
                int stringMessage = isDetails ? R.string.chrono_list_phone_delete_popup_message : R.string.chrono_list_watch_delete_popup_message;

                final SimpleDialogFragment deleteDialog = SimpleDialogFragment.newInstance(getString(stringTitle), getString(stringMessage));
                deleteDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (isDetails)
                        {
                            // The start timestamp identifies the run in the result. currentRun is
                            // only set once handleChronoSummary has built it.
                            getActivity().setResult(ChronoPhoneListFragment.DETAILS_RESULT_DELETE, new Intent().putExtra(Constants.EXTRA_RUN_STARTTIMESTAMP, currentRun.getStartTimestamp()));
                            getActivity().finish();
                        }
                        else
                        {
                            // Delete the run from the watch
                            ((ChronoActivity) getActivity()).deleteWatchRun();
                        }

                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.setNegativeButton(getString(R.string.general_no), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        deleteDialog.dismiss();
                    }
                });

                deleteDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        String[] from;
        int[] to;
        int layoutId;

        // These from keys must match the keys that addChronoToAdapter puts into each row map.
        if (isLapTimer)
        {
            from = new String[]{"NAME", "TIME"};
            to = new int[]{R.id.laptimer_list_element_textview_name, R.id.laptimer_list_element_textview_time};
            layoutId = R.layout.listitem_laptimer_watch;
        }
        else
        {
            from = new String[]{"NAME", "SPLIT_TIME", "SEGMENT_TIME"};
            to = new int[]{R.id.splits_list_element_textview_splitname, R.id.splits_list_element_textview_splittime, R.id.splits_list_element_textview_segmenttime};
            layoutId = R.layout.listitem_splits;
        }

        chronoAdapter = new ChronoAdapter(getActivity(), new ArrayList<>(), layoutId, from, to);

        // Setup footer, add and remove it from the listview.
        footerView = inflater.inflate(R.layout.listitem_splits_total, chronoListView, false);
        // Adding a footer before setAdapter and then removing it makes the ListView wrap its
        // adapter for footers. Older platform versions require this before addTotalTime can add
        // footers later.
        chronoListView.addFooterView(footerView);
        chronoListView.setAdapter(chronoAdapter);
        chronoListView.removeFooterView(footerView);

        // Replays chronos received before the view existed. The first one is passed as its own
        // previous chrono, which addChronoToAdapter ignores for chrono number 1.
        for (int i = 0; i < chronos.size(); i++)
            addChronoToAdapter(chronos.get(i), chronos.get(Math.max(0, i - 1)));

        // Also replays the summaries. This does nothing unless the distance summary has already
        // arrived.
        handleChronoSummary();

        if (isDisconnectedMode)
        {
            emptyView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * The AM/PM flag is read from the arguments only when the DD/MM key is present; if the AM/PM
     * key is then missing, it reads as false. The fallback casts the activity to ChronoActivity.
     */
    private void readFormatFlags()
    {
        // Date/time format comes from the arguments when given, otherwise from the activity
        if (activityArgs != null && activityArgs.containsKey(Constants.EXTRA_IS_DDMM))
        {
            isDDMM = activityArgs.getBoolean(Constants.EXTRA_IS_DDMM);
            isAMPM = activityArgs.getBoolean(Constants.EXTRA_IS_AMPM);
        }
        else
        {
            isDDMM = ((ChronoActivity) getActivity()).isDDMM;
            isAMPM = ((ChronoActivity) getActivity()).isAMPM;
        }
    }

    /**
     * Checks whether a stored run has the same mode and start timestamp as currentRun, which must
     * be set. The query runs inside a transaction on its own Realm instance. Only the boolean is
     * kept, because the results cannot be used after the instance is closed.
     */
    private boolean isRunInDb()
    {
        Realm realm = Realm.getInstance(DB.getRealmConfiguration());
        realm.beginTransaction();

        RealmResults<RunDB> dbRuns = realm.where(RunDB.class)
                .equalTo("isLapTimer", isLapTimer)
                .equalTo("startTimestamp", currentRun.getStartTimestamp())
                .findAll();
        boolean isInDb = !dbRuns.isEmpty();

        realm.commitTransaction();
        realm.close();

        return isInDb;
    }

    /**
     * Builds one row map keyed to match the adapter's from arrays. In split mode the segment is
     * the time from previousChrono to this chrono, except for chrono 1, whose segment equals its
     * split time. Laptimer rows show the overflow text when the hour is 100 or more; split rows
     * make no such check.
     */
    private void addChronoToAdapter(Chrono chrono, Chrono previousChrono)
    {
        Map<String, String> values = new HashMap<>();

        if (isLapTimer)
        {
            values.put("NAME", String.format(getString(R.string.laptimer_watch_format), String.format("%02d", chrono.getChronoNumber())));

            String time = chrono.getHour() < 100 ?
                    Utils.formatTime(chrono.getHour(), chrono.getMinute(), chrono.getSecond(), chrono.getHundredth()) : getString(R.string.general_overflow);
            values.put("TIME", time);
        }
        else
        {
            values.put("NAME", String.format(getString(R.string.chronoadd_list_split), String.format("%02d", chrono.getChronoNumber())));

            String splitTime = Utils.formatTime(chrono.getHour(), chrono.getMinute(), chrono.getSecond(), chrono.getHundredth());
            values.put("SPLIT_TIME", splitTime);

            if (chrono.getChronoNumber() > 1)
            {
                int segmentTime = Utils.getSegmentTime(previousChrono, chrono);
                values.put("SEGMENT_TIME", Utils.formatTime(segmentTime, true, true, true));
            }
            else
                values.put("SEGMENT_TIME", splitTime);
        }

        chronoAdapter.addItem(values);
    }

    /**
     * Runs only once the distance summary has arrived, and then reads the total and start
     * summaries without checks. A total whose fields sum to zero shows the empty text and hides
     * the start time. Otherwise the run is built from a snapshot of the chronos, and the footer
     * and start fields are filled. The save button appears only when no matching run is stored
     * yet.
     */
    private void handleChronoSummary()
    {
        if (chronoSummaryDistance != null)
        {
            // If at least one chrono is set to != 0, then we have data to store, write to run object.
            // If total record time is 0, then there are no chronos to record.
            int chronoSum = chronoSummaryTotal.getHour() + chronoSummaryTotal.getMinute() + chronoSummaryTotal.getSecond() + chronoSummaryTotal.getHundredth();
            if (chronoSum == 0)
            {
                emptyView.setVisibility(View.VISIBLE);
                starttimeLayout.setVisibility(View.GONE);
            }
            else
            {
                currentRun = new Run(this.isLapTimer, new ArrayList<>(chronos), chronoSummaryTotal, chronoSummaryStart, chronoSummaryDistance);
                deleteButton.setVisibility(View.VISIBLE);
                // An empty or deleted run shown before showed the empty text and hid the start.
                emptyView.setVisibility(View.GONE);
                starttimeLayout.setVisibility(View.VISIBLE);

                // Each call adds new footers; the first-chrono and delete paths take the totals
                // footer away through removeTotalTime.
                addTotalTime();
                readFormatFlags();

                // Depends on the flags that readFormatFlags has just set.
                SimpleDateFormat timeFormat = Utils.prepareTimeFormatter(isAMPM, true);
                SimpleDateFormat dateFormat = Utils.prepareDateFormatter(isDDMM);

                // WATCH START TIME
                startDateTextView.setText(dateFormat.format(chronoSummaryStart.getStartTimestamp()));
                startTimeTextView.setText(Utils.cleanTimeText(timeFormat.format(chronoSummaryStart.getStartTimestamp())));

                // LAPTIMER MODE
                if (isLapTimer)
                    chronoAdapter.setBestLap(chronoSummaryTotal.getBestLap());

                // SAVE BUTTON
                if (!isRunInDb())
                {
                    // Hidden again after one click, so the same run is not saved twice from this
                    // screen.
                    saveButton.setVisibility(View.VISIBLE);
                    saveButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            ((ChronoActivity) getActivity()).saveRun(currentRun);
                            saveButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds and attaches the totals footer. A split run with no chronos gets a layout with
     * distance and speed. Otherwise the splits total layout shows the total and, in split mode,
     * the segment from the last chrono to the total. An hour of 100 or more shows the overflow
     * text in place of the values.
     */
    private void addTotalTime()
    {
        String totalTime = chronoSummaryTotal.getHour() < 100 ?
                Utils.formatTime(chronoSummaryTotal.getHour(), chronoSummaryTotal.getMinute(), chronoSummaryTotal.getSecond(), chronoSummaryTotal.getHundredth()) :
                getString(R.string.general_overflow);

        // No splits captured: use a special view with distance and speed infos
        if (!this.isLapTimer && (chronos.size() == 0))
        {
            footerView = getActivity().getLayoutInflater().inflate(R.layout.listitem_chronoadd_nosplit_total, chronoListView, false);

            int distanceUnitResource = Utils.getDistanceUnitId(chronoSummaryDistance.getUnit());
            int speedUnitResource = Utils.getSpeedUnitId(chronoSummaryDistance.getUnit());

            String distanceAndUnit = chronoSummaryTotal.getHour() < 100 ? chronoSummaryDistance.getDistance() + " " + this.getString(distanceUnitResource) : getString(R.string.general_overflow);
            // Speed comes in hundredths, so a tachymeter value of 1234 is shown as 12.34 before
            // the unit.
            String speedAndUnit = chronoSummaryTotal.getHour() < 100 ? ((float) chronoSummaryDistance.getTachymeter() / 100.0f) + " " + this.getString(speedUnitResource) : getString(R.string.general_overflow);

            ((TextView) footerView.findViewById(R.id.splitstotal_list_element_textview_totalvalue)).setText(totalTime);
            ((TextView) footerView.findViewById(R.id.chrono_list_element_textview_distance_value)).setText(distanceAndUnit);
            ((TextView) footerView.findViewById(R.id.chrono_list_element_textview_speed_value)).setText(speedAndUnit);
        }
        else
        {
            footerView = getActivity().getLayoutInflater().inflate(R.layout.listitem_splits_total, chronoListView, false);
            ((TextView) footerView.findViewById(R.id.splitstotal_list_element_textview_totalvalue)).setText(totalTime);

            if (this.isLapTimer)
            {
                footerView.findViewById(R.id.splitstotal_list_element_textview_segmentname).setVisibility(View.GONE);
            }
            else
            {
                // chronos is non-empty here, because split mode with no chronos took the branch
                // above.
                int segmentTime = Utils.getSegmentTime(chronos.get(chronos.size() - 1), chronoSummaryTotal);

                String segTime = chronoSummaryTotal.getHour() < 100 ?
                        Utils.formatTime(segmentTime, true, true, true) :
                        getString(R.string.general_overflow);

                ((TextView) footerView.findViewById(R.id.splitstotal_list_element_textview_segmenttime)).setText(segTime);
            }
        }

        // A zero-line selectable row goes in before the non-selectable totals footer.
        // removeTotalTime removes only the footer, not this row.
        TextView dummyRow = new TextView(getActivity());
        dummyRow.setLines(0);
        chronoListView.addFooterView(dummyRow, null, true);
        chronoListView.addFooterView(footerView, null, false);
    }

    private void removeTotalTime()
    {
        // Guarded because listener events can arrive before onCreateView has created the views.
        if (footerView != null && chronoListView != null)
            chronoListView.removeFooterView(footerView);
    }

    /**
     * Needs the view to exist, since emptyView is used unguarded. The flag makes any later
     * onCreateView show the empty text as well.
     */
    public void setDisconnectMode()
    {
        isDisconnectedMode = true;
        emptyView.setVisibility(View.VISIBLE);
    }

    ///////////////////////////////////////// ChronoListener /////////////////////////////////////////////

    @Override
    public void onChronoAdded(Chrono chrono)
    {
        // if this is the first chrono, clear the cache
        if (chrono.getChronoNumber() == 1)
        {
            // A new run starts, so earlier chronos, adapter rows and the old footer all go.
            chronos.clear();

            if (chronoAdapter != null)
                chronoAdapter.clear();

            removeTotalTime();

            // getString and the view fields need the fragment attached. When it is not attached,
            // onCreateView shows the stored chronos later. The loading texts stay until
            // handleChronoSummary fills the start fields.
            if (isAdded())
            {
                readFormatFlags();
                startDateTextView.setText(getString(isDDMM ? R.string.chrono_starttime_loading_date_ddmm : R.string.chrono_starttime_loading_date_mmdd));
                startTimeTextView.setText(getString(R.string.chrono_starttime_loading_time));
            }
        }

        chronos.add(chrono);

        // Chrono number n is expected at index n - 1, so number - 2 is the previous chrono; for
        // chrono 3 that is index 1, chrono 2. Chrono 1 is passed itself.
        if (isAdded())
            addChronoToAdapter(chrono, chronos.get(Math.max(0, chrono.getChronoNumber() - 2)));
    }

    @Override
    public void onRunDelete()
    {
        // Resets everything to an empty run. The views are null-checked because this can arrive
        // before the view exists.
        chronos.clear();

        chronoSummaryTotal = null;
        chronoSummaryStart = null;
        chronoSummaryDistance = null;

        removeTotalTime();

        if (chronoAdapter != null)
            chronoAdapter.clear();

        if (emptyView != null)
            emptyView.setVisibility(View.VISIBLE);

        if (starttimeLayout != null)
            starttimeLayout.setVisibility(View.GONE);

        if (deleteButton != null)
            deleteButton.setVisibility(View.GONE);

        if (saveButton != null)
            saveButton.setVisibility(View.GONE);
    }

    ///////////////////////////////////////// ChronoSummaryListener /////////////////////////////////////////////

    @Override
    public void onChronoSummaryTotal(ChronoSummaryTotal chronoSummary)
    {
        // Only stored here; the list is updated when the distance summary arrives.
        chronoSummaryTotal = chronoSummary;
    }

    @Override
    public void onChronoSummaryStart(ChronoSummaryStart chronoSummary)
    {
        chronoSummaryStart = chronoSummary;
    }

    @Override
    public void onChronoSummaryDistance(ChronoSummaryDistance chronoSummary)
    {
        // The distance summary is the one that triggers the display. When the fragment is not
        // attached, onCreateView calls handleChronoSummary instead.
        chronoSummaryDistance = chronoSummary;

        if (isAdded())
            handleChronoSummary();
    }
}
