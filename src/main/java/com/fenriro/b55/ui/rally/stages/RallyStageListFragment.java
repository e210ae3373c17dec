/*
 * Shows one rally's stages in a list with two footer rows, one for the penalty and one for the
 * total time, and opens the split screen for a tapped stage. The rally, watch flag, position and
 * date style are read from the fragment arguments in onCreateView. The rally can also be replaced
 * through updateRally, before or after the view exists. Rename, save and the save-button check all
 * match the stored Realm record by departure timestamp. updatePenalty and updateRally keep the
 * adapter, the footers and the save button in step with the current rally.
 */
package com.fenriro.b55.ui.rally.stages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.db.RallyDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.elements.FenriroEditText;
import com.fenriro.b55.ui.elements.HMSDialogFragment;
import com.fenriro.b55.ui.rally.splits.RallySplitActivity;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RallyStageListFragment extends Fragment {

    /**
     * Selects the watch-rally behaviour: a generated read-only name, tracking of the save button,
     * and the wording of the delete prompt. The default is always overwritten from the arguments.
     */
    private boolean       isWatchData = true;
    private Button        saveButton;
    private TextView      totalTimeTextView;
    private TextView      penaltyTextView;
    /**
     * Built from the EXTRA_IS_DDMM argument and used only to put the departure date into the
     * default name of a newly stored rally.
     */
    private SimpleDateFormat dateFormatter;

    /**
     * Working copy of the rally that every handler reads and edits. If updateRally set it before
     * the view was created, the rally in the arguments is ignored.
     */
    private Rally rally;

    private RallyStageListAdapter rallyStageListAdapter;

    private FenriroEditText nameEditText;
    private ImageView         editImageView;

    public RallyStageListFragment() {
    }

    public static RallyStageListFragment newInstance() {
        return new RallyStageListFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rallystage_list, container, false);

        // getArguments() must be non-null here, and newInstance sets no bundle, so the caller has
        // to supply one before the view is created.
        isWatchData = getArguments().getBoolean(Constants.EXTRA_IS_WATCH);
        if (rally == null) {
            rally = (Rally) getArguments().getSerializable(Constants.EXTRA_RALLY);
        }
        final int rallyPosition = getArguments().getInt(Constants.EXTRA_RALLY_POSITION);
        dateFormatter = Utils.prepareDateFormatter(getArguments().getBoolean(Constants.EXTRA_IS_DDMM));

        final ListView listView = (ListView) view.findViewById(android.R.id.list);

        final Button deleteButton = (Button) view.findViewById(R.id.rallystage_button_delete);
        saveButton = (Button) view.findViewById(R.id.rallystage_button_save);
        nameEditText = (FenriroEditText) view.findViewById(R.id.rallystage_edittext_name);
        editImageView = (ImageView) view.findViewById(R.id.rallystage_imageview_edit);

        // Watch rallies get a numbered label from their zero-based position, padded to two digits,
        // so position 4 shows "05". Phone rallies show their own name.
        nameEditText.setText(isWatchData ?
                             String.format(getString(R.string.rally_watch_list_format), String.format("%02d", rallyPosition+1)) : rally.getName());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With keepName false, an already stored rally keeps its stored name, while a new
                // record gets the default date name.
                saveRally(false);
                saveButton.setVisibility(View.GONE);
                getActivity().finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SimpleDialogFragment deleteDialog = SimpleDialogFragment.newInstance(getString(R.string.general_delete), getString(R.string.racing_delete_rally) +" "+
                                                                                         (isWatchData ? getString(R.string.racing_delete_watch) : getString(R.string.racing_delete_phone)));
                deleteDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RallyStageActivity) getActivity()).deleteRally();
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
            }
        });

        // Only phone rallies can be renamed. Pressing Done and dismissing the keyboard both commit
        // the name through updateRallyName.
        if (!isWatchData) {


            nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Utils.tintImageView(getActivity(), editImageView, hasFocus ? R.color.main_color_alternative : android.R.color.white);
                }
            });
            nameEditText.setHandleDismissingKeyboard(new FenriroEditText.HandleDismissingKeyboard() {
                @Override
                public void dismissKeyboard() {
                    updateRallyName();
                }
            });
            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        updateRallyName();
                        return true;
                    }
                    return false;
                }
            });

            editImageView.setVisibility(View.VISIBLE);
            editImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nameEditText.requestFocus();
                    Utils.openKeyboard(getActivity(), nameEditText);
                    Utils.tintImageView(getActivity(), editImageView, R.color.main_color_alternative);
                }
            });
        } else {
            // Watch names cannot be focused, and the edit icon is left with the visibility set by
            // the layout.
            nameEditText.setFocusable(false);
        }

        rallyStageListAdapter = new RallyStageListAdapter(getActivity(), rally, R.layout.listitem_rallystage);

        final View penaltyLayout = inflater.inflate(R.layout.listitem_rallytotal_penalty, listView, false);
        penaltyTextView = (TextView) penaltyLayout.findViewById(R.id.rallytotal_list_element_textview_penalty);
        penaltyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The penalty is held in milliseconds, but the dialog works in whole seconds, from
                // 0 up to 99*3600+59*60+59 = 359999 s (99:59:59).
                final HMSDialogFragment penaltyDialog = HMSDialogFragment.newInstance(rally.getPenalty()/1000L, 0L, 99*3600L+59*60L+59L);
                penaltyDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "race_penalty");

            }
        });

        // The footers are added before setAdapter and marked not selectable, so item clicks cover
        // only the stage rows. The penalty row reacts through its own text click.
        listView.addFooterView(penaltyLayout, null, false);

        final View totalLayout = inflater.inflate(R.layout.listitem_rallytotal_total, listView, false);
        totalTimeTextView = (TextView) totalLayout.findViewById(R.id.rallytotal_list_element_textview_totalvalue);
        // Has to come after totalTimeTextView is found, because setPenalty writes to both footer
        // texts.
        setPenalty(rally.getPenalty());
        listView.addFooterView(totalLayout, null, false);

        listView.setAdapter(rallyStageListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int stagePosition, long id) {
                // There is no header view, so the clicked list position is the stage's index in
                // the adapter.
                Intent intent = new Intent(getActivity(), RallySplitActivity.class);
                intent.putExtra(Constants.EXTRA_RALLY, rally);
                intent.putExtra(Constants.EXTRA_IS_WATCH, isWatchData);
                intent.putExtra(Constants.EXTRA_RALLY_POSITION, rallyPosition);
                intent.putExtra(Constants.EXTRA_STAGE_POSITION, stagePosition);
                intent.putExtra(Constants.EXTRA_IS_DDMM, ((RallyStageActivity) getActivity()).isDDMM);
                intent.putExtra(Constants.EXTRA_IS_AMPM, ((RallyStageActivity) getActivity()).isAMPM);
                startActivity(intent);
            }
        });

        updateSaveButtonState();

        return view;
    }

    /**
     * The argument only fills the penalty text. The total is read back from the rally itself, or
     * replaced by the overflow text when the rally reports overflow.
     */
    private void setPenalty(final long penalty) {
        penaltyTextView.setText(Utils.formatTime(penalty, true, true, false));
        totalTimeTextView.setText(rally.isOverflow() ? getString(R.string.general_overflow) :
                                  Utils.formatTime(rally.getTotalTime(), true, true, true));
    }

    private void updateSaveButtonState() {
        //The save button state is only updated for watch rallies
        if (isWatchData) {
            // Opens its own Realm instance and closes it after the lookup. The transaction wraps a
            // read only.
            Realm db = DB.getInstance();
            db.beginTransaction();
            final RallyDB similarInDb = db.where(RallyDB.class).equalTo("departureTimestamp", rally.getDepartureTimestamp()).findFirst();
            //If we work on a watch rally found in the phone database, and we have modified it, we show the save button
            saveButton.setVisibility(similarInDb != null && !rally.isSimilarTo(new Rally(similarInDb)) ? View.VISIBLE : View.GONE);
            db.commitTransaction();
            db.close();
        }
    }

    /**
     * Saves with keepName true so the typed name is written, then drops the keyboard, the focus
     * and the icon tint.
     */
    private void updateRallyName() {
        rally.setName(nameEditText.getText().toString());
        saveRally(true);
        Utils.closeKeyboard(getActivity(), nameEditText);
        nameEditText.clearFocus();
        Utils.tintImageView(getActivity(), editImageView, android.R.color.white);
    }

    /**
     * Stored rallies are matched by departure timestamp, so two rallies with the same timestamp
     * map to one record.
     */
    private void saveRally(final boolean keepName) {
        Realm db = DB.getInstance();
        db.beginTransaction();
        final RallyDB similarInDb = db.where(RallyDB.class).equalTo("departureTimestamp", rally.getDepartureTimestamp()).findFirst();
        if (similarInDb != null) {
            //Rally already in database, we update the existing rally
            if (!keepName) {
                // With keepName false the in-memory name is replaced by the stored one before
                // writing, so saving from the button never renames the record.
                rally.setName(similarInDb.getName());
            }
            db.copyToRealmOrUpdate(new RallyDB(rally));

        } else {
            //This one is not in the database, so we create a new one
            rally.setName(String.format(getString(R.string.rally_export_default_name), dateFormatter.format(new Date(rally.getDepartureTimestamp()))));
            db.copyToRealm(new RallyDB(rally));
        }
        db.commitTransaction();
        db.close();
    }

    /**
     * The penalty is also pushed to the adapter, and the save button is re-checked, since a
     * changed penalty can make a watch rally differ from its stored copy.
     */
    public void updatePenalty(final long penalty) {
        rally.setPenalty(penalty);
        rallyStageListAdapter.updateItem(rally);
        setPenalty(penalty);
        updateSaveButtonState();
    }

    public void updateRally(Rally rally) {
        this.rally = rally;
        // Before onCreateView the adapter is null, so only the field is replaced, and onCreateView
        // later builds its views from this rally instead of the one in the arguments.
        if (rallyStageListAdapter != null) {
            rallyStageListAdapter.updateItem(rally);
            setPenalty(rally.getPenalty());
            updateSaveButtonState();
        }
    }

}
