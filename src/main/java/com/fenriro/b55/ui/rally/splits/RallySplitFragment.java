/*
 * Displays one rally stage in one of two forms. A fixed-time stage shows a single editable fixed
 * time. A split stage lists its splits, followed by footers for the stage total, the penalty, and
 * the total plus penalty. The rally, stage index and watch flag come from the arguments. Tapping a
 * time opens an HMS dialog whose answer goes to the hosting RallySplitActivity, which saves it and
 * then calls updateFixedTime or updatePenalty here. The delete button either confirms deletion of
 * a fixed-time stage or opens a choice dialog whose answer goes to the activity's onButtonClicked,
 * which may call switchToFixedTime.
 */
package com.fenriro.b55.ui.rally.splits;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.RallySplit;
import com.fenriro.b55.entities.RallyStage;
import com.fenriro.b55.ui.dialogs.RacingMultiDialogFragment;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.elements.HMSDialogFragment;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//------------------------------------------------------------------------------
// RALLY SPLITS FRAGMENT
//------------------------------------------------------------------------------

public class RallySplitFragment extends Fragment {

    // View
    private ListView splitListView;
    private View fixedTimeLayout;
    private TextView fixedTimeTextView;
    private View semiTotalFooterView;
    private View penaltyFooterView;
    /**
     * Only created for a split stage, so updatePenalty must not run while a fixed-time stage is
     * first shown.
     */
    private TextView penaltyTextView;
    private View totalFooterView;
    /**
     * Also only created for a split stage. updatePenalty writes the total plus penalty into it.
     */
    private TextView totalTimeTextView;
    private Button deleteButton;

    // Data
    private boolean isWatchData;
    private Rally rally;
    /**
     * The element of rally's stage list at the stage index. The setters in the update methods
     * change it in place.
     */
    private RallyStage rallyStage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // View
        View fragmentView = inflater.inflate(R.layout.fragment_rallysplit, container, false);

        // Without arguments the activity finishes, and an empty view is returned.
        Bundle extras = getArguments();
        if (extras == null) {
            getActivity().finish();
        } else {

            // Extras
            rally = (Rally) extras.getSerializable(Constants.EXTRA_RALLY);
            // No default is passed, so a missing flag reads as false.
            isWatchData = extras.getBoolean(Constants.EXTRA_IS_WATCH);

            int rallyPosition = extras.getInt(Constants.EXTRA_RALLY_POSITION);
            int stagePosition = extras.getInt(Constants.EXTRA_STAGE_POSITION);

            // The header texts below number rallies and stages 1-based with two digits (index 0
            // shows as 01). A watch rally is titled by position, a phone rally by its name.
            rallyStage = rally.getStages().get(stagePosition);

            // List
            splitListView = (ListView) fragmentView.findViewById(android.R.id.list);

            // View
            ((TextView) fragmentView.findViewById(R.id.rallysplit_textview_name)).setText((isWatchData) ?
                    String.format(getString(R.string.rally_watch_list_format), String.format("%02d", rallyPosition + 1)) : rally.getName());
            ((TextView) fragmentView.findViewById(R.id.rallysplit_textview_stagename)).setText(getString(R.string.rally_detail_stage) + " " + String.format("%02d", stagePosition + 1));

            deleteButton = (Button) fragmentView.findViewById(R.id.rallysplit_button_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A fixed-time stage gets a plain yes/no confirmation. A split stage gets the
                    // choice dialog below.
                    if (rallyStage.isFixedTime()) {

                        // DELETE STAGE: FIXED TIME

                        final SimpleDialogFragment deleteDialog = SimpleDialogFragment.newInstance(getString(R.string.general_delete),
                                getString(R.string.racing_delete_stage) + " " + (getString((isWatchData) ? R.string.racing_delete_watch : R.string.racing_delete_phone)));
                        deleteDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((RallySplitActivity) getActivity()).deleteStage();
                                // The activity deletes the stage on the watch or in Realm. The
                                // screen is then closed here, because this path does not go
                                // through onButtonClicked.
                                deleteDialog.dismiss();
                                getActivity().finish();
                            }
                        });
                        deleteDialog.setNegativeButton(getString(R.string.general_no), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteDialog.dismiss();
                            }
                        });
                        deleteDialog.show(getActivity().getSupportFragmentManager(), null);
                    } else {

                        // DELETE STAGE: SPLIT TIME
                        RacingMultiDialogFragment multiDialog;
                        // The choice lists here must stay in step with the rank shift in
                        // RallySplitActivity.onButtonClicked, which assumes the one-stage list
                        // lacks only the delete entry.
                        if (rally.getStages().size() == 1) {
                            multiDialog = RacingMultiDialogFragment.newInstance(R.string.general_delete, R.string.rally_delete_stage_fixedtime_laststage, new int[]{R.string.rally_dialog_choice_fixedtime, R.string.general_cancel}, true);
                        } else {
                            multiDialog = RacingMultiDialogFragment.newInstance(R.string.general_delete, R.string.rally_delete_stage_fixedtime, new int[]{R.string.general_delete, R.string.rally_dialog_choice_fixedtime, R.string.general_cancel}, true);
                        }
                        // The answer arrives through the activity's RacingMultiDialogFragment
                        // listener, not here.
                        multiDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "delete");
                    }
                }
            });

            fixedTimeLayout = fragmentView.findViewById(R.id.rallysplit_layout_fixedtime);

            fixedTimeTextView = (TextView) fragmentView.findViewById(R.id.rallysplit_textview_fixedtime);
            fixedTimeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog starts at the current fixed time in whole seconds, within 0 to
                    // 359999 s, which is 99 h 59 min 59 s.
                    HMSDialogFragment hmsDialog = HMSDialogFragment.newInstance(rallyStage.getFixedTime() / 1000, 0, 359999);
                    // The activity ignores the tag and request code and treats the answer as fixed
                    // time because this stage is fixed-time.
                    hmsDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "stage_fixedtime");
                }
            });

            // FIXED TIME
            if (rallyStage.isFixedTime()) {

                // Rewrites the stage's own value, only to fill the text view.
                updateFixedTime(rallyStage.getFixedTime());

                fixedTimeLayout.setVisibility(View.VISIBLE);

                splitListView.setVisibility(View.GONE);

                // The only remaining stage cannot be deleted, so its delete button is hidden.
                if (rally.getStages().size() == 1) {
                    deleteButton.setVisibility(View.GONE);
                }

            } else {
                // SPLIT TIME

                // Splits
                List<HashMap<String, Object>> valueList = new ArrayList<>();
                List<RallySplit> rallySplitList = rallyStage.getSplits();

                // The last split gets no row, because the semi-total footer shows it. For example,
                // 3 splits give rows 01 and 02 plus the footer.
                for (int i = 0; i < rallySplitList.size() - 1; i++) {
                    HashMap<String, Object> valueHashMap = new HashMap<>();

                    valueHashMap.put("NAME", String.format(getString(R.string.chronoadd_list_split), String.format("%02d", i + 1)));
                    valueHashMap.put("SPLIT_TIME", Utils.formatTime(rallySplitList.get(i).getSplitTime(), true, true, true));
                    valueHashMap.put("SEGMENT_TIME", Utils.formatTime(rallySplitList.get(i).getSegmentTime(), true, true, true));

                    valueList.add(valueHashMap);
                }

                // Adapter
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), valueList, R.layout.listitem_splits, new String[]{"NAME", "SPLIT_TIME", "SEGMENT_TIME"},
                        new int[]{R.id.splits_list_element_textview_splitname, R.id.splits_list_element_textview_splittime, R.id.splits_list_element_textview_segmenttime});

                // Footer: Semi total
                semiTotalFooterView = inflater.inflate(R.layout.listitem_splits_total, splitListView, false);

                // Overflow replaces both footer values with the overflow text. Otherwise the last
                // segment is the total minus the second-to-last split time: with a total of 600000
                // ms and that split at 450000 ms, it is 150000 ms. With one split, the segment is
                // the whole total.
                long totalTime = rallyStage.getTotalTime();

                long lastSegmentTime;
                if (rallySplitList.size() == 1) {
                    lastSegmentTime = totalTime;
                } else {
                    lastSegmentTime = totalTime - rallySplitList.get(rallySplitList.size() - 2).getSplitTime();
                }

                ((TextView) semiTotalFooterView.findViewById(R.id.splitstotal_list_element_textview_totalvalue)).setText((rallyStage.isOverflow()) ? getString(R.string.general_overflow) : Utils.formatTime(totalTime, true, true, true));
                ((TextView) semiTotalFooterView.findViewById(R.id.splitstotal_list_element_textview_segmenttime)).setText((rallyStage.isOverflow()) ? getString(R.string.general_overflow) : Utils.formatTime(lastSegmentTime, true, true, true));

                // A zero-line text view added as the first footer, as a spacer before the
                // semi-total.
                TextView spaceTextView = new TextView(getActivity());
                spaceTextView.setLines(0);

                splitListView.addFooterView(spaceTextView, null, true);
                // Footers are added as non-selectable, so only the penalty text's own listener
                // reacts to taps.
                splitListView.addFooterView(semiTotalFooterView, null, false);

                // Footer: Penalty
                penaltyFooterView = inflater.inflate(R.layout.listitem_rallytotal_penalty, splitListView, false);
                penaltyTextView = (TextView) penaltyFooterView.findViewById(R.id.rallytotal_list_element_textview_penalty);
                penaltyTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the dialog at the current penalty in seconds, in the same 0 to
                        // 359999 range as the fixed time.
                        HMSDialogFragment hmsDialog = HMSDialogFragment.newInstance(rallyStage.getPenalty() / 1000, 0, 359999);
                        hmsDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "stage_penalty");
                    }
                });
                splitListView.addFooterView(penaltyFooterView, null, false);

                // Footer: Total
                totalFooterView = inflater.inflate(R.layout.listitem_rallytotal_total, splitListView, false);
                totalTimeTextView = (TextView) totalFooterView.findViewById(R.id.rallytotal_list_element_textview_totalvalue);
                // All footers are added before setAdapter below, which older ListView versions
                // require for footers to appear.
                splitListView.addFooterView(totalFooterView, null, false);

                // View
                splitListView.setAdapter(adapter);

                // Fills the penalty and total texts, so it must run after both footers have been
                // created.
                updatePenalty(rallyStage.getPenalty());
            }
        }
        return fragmentView;
    }

    /**
     * Update Penalty
     *
     * @param penalty (ms)
     */
    public void updatePenalty(long penalty) {

        // Keeps this fragment's stage in step, so the total below and a reopened dialog use the
        // new value.
        rallyStage.setPenalty(penalty);

        penaltyTextView.setText(Utils.formatTime(penalty, true, true, false));
        // Unless the stage overflowed, the total adds the penalty to the stage total. For example,
        // 600000 + 30000 gives 630000 ms.
        totalTimeTextView.setText((rallyStage.isOverflow()) ? getString(R.string.general_overflow) : Utils.formatTime(rallyStage.getTotalTime() + rallyStage.getPenalty(), true, true, true));
    }

    /**
     * Update FixedTime
     *
     * @param fixedtime (ms)
     */
    public void updateFixedTime(long fixedtime) {

        // The stage is updated as well as the text, so a reopened fixed-time dialog starts at this
        // value.
        rallyStage.setFixedTime(fixedtime);

        fixedTimeTextView.setText(Utils.formatTime(fixedtime, true, true, false));
    }

    /**
     * Remove the split list and its footers and show the FixedTime item
     */
    public void switchToFixedTime() {

        // The three footers that carry content are removed. The spacer footer stays, hidden with
        // the list.
        splitListView.removeFooterView(semiTotalFooterView);
        splitListView.removeFooterView(penaltyFooterView);
        splitListView.removeFooterView(totalFooterView);

        // Dropping the adapter removes the split rows.
        splitListView.setAdapter(null);

        splitListView.setVisibility(View.GONE);

        // As in onCreateView, a lone stage cannot be deleted once it is fixed-time.
        if (rally.getStages().size() == 1) {
            deleteButton.setVisibility(View.GONE);
        }

        // Matches the zero fixed time the activity saves before calling this.
        updateFixedTime(0);

        fixedTimeLayout.setVisibility(View.VISIBLE);
    }
}
