/*
 * Shows the child rows of one RegRally in a list with an optional totals footer. Everything comes
 * from the fragment arguments read in onCreateView: a watch/phone flag, the RegRally itself and
 * the date and time format choices. In phone mode the name field can be edited, and each committed
 * edit goes through updateRegRallyName to saveRegRally, which writes to Realm by matching the
 * departure timestamp. In watch mode the name is fixed, and the save button is shown only when no
 * stored record matches or the stored one differs. Delete is handed to the hosting
 * RegRallyChildActivity after a confirmation dialog. Each Realm method opens, uses and closes its
 * own instance inside one transaction.
 */
package com.fenriro.b55.ui.regrally.childs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.db.RegRallyDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.elements.FenriroEditText;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RegRallyChildListFragment extends Fragment {

    /**
     * Filled from the arguments only while null, so if onCreateView runs again on the same
     * instance the in-memory object, including a renamed name, is kept.
     */
    private RegRally regRally;
    private RegRallyChildListAdapter regRallyChildListAdapter;
    /**
     * The default is always overwritten from the arguments in onCreateView.
     */
    private boolean isWatchData = true;
    private Button saveButton;
    private FenriroEditText nameEditText;
    private ImageView editImageView;
    /**
     * Kept as a field because saveRegRally formats the departure date with it to build the default
     * name.
     */
    private SimpleDateFormat dateFormatter;

    public static RegRallyChildListFragment newInstance() {
        return new RegRallyChildListFragment();
    }

    public RegRallyChildListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_regrallychild_list, container, false);

        // Arguments are required here, and newInstance sets none, so the caller must supply them
        // with setArguments before the view is created.
        isWatchData = getArguments().getBoolean(Constants.EXTRA_IS_WATCH);

        if (regRally == null) {
            regRally = (RegRally) getArguments().getSerializable(Constants.EXTRA_REGRALLY);
        }

        getArguments().getInt(Constants.EXTRA_REGRALLY_POSITION);

        final boolean isDdmm = getArguments().getBoolean(Constants.EXTRA_IS_DDMM);
        final boolean isAmPm = getArguments().getBoolean(Constants.EXTRA_IS_AMPM);
        dateFormatter = Utils.prepareDateFormatter(isDdmm);
        final SimpleDateFormat timeFormatter = Utils.prepareTimeFormatter(isAmPm, true);

        ListView list = rootView.findViewById(android.R.id.list);

        Button deleteButton = rootView.findViewById(R.id.regrallychild_button_delete);
        saveButton = rootView.findViewById(R.id.regrallychild_button_save);
        nameEditText = rootView.findViewById(R.id.regrallychild_edittext_name);
        editImageView = rootView.findViewById(R.id.regrallychild_imageview_edit);
        TextView dateTimeTextView = rootView.findViewById(R.id.regrallychild_textview_datetime);

        // In watch mode the field shows a fixed label instead of the RegRally's own name.
        nameEditText.setText(isWatchData ? getString(R.string.regrally_watch_list_format) : regRally.getName());
        // Both halves format the same departure timestamp, and only the time half is passed
        // through cleanTimeText.
        dateTimeTextView.setText(dateFormatter.format(new Date(regRally.getDepartureTimestamp())) + " - " +
                Utils.cleanTimeText(timeFormatter.format(new Date(regRally.getDepartureTimestamp()))));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With keepName false, an existing stored name replaces the in-memory one before
                // the record is written, and the activity then closes.
                saveRegRally(false);
                saveButton.setVisibility(View.GONE);
                getActivity().finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asking user if she really wants to delete the regrally
                final SimpleDialogFragment deleteDialog = SimpleDialogFragment.
                        newInstance(getString(R.string.general_delete), getString(R.string.racing_delete_regrally)
                                + " " +
                                ((isWatchData) ? getString(R.string.racing_delete_watch) : getString(R.string.racing_delete_phone)));
                // Deletion only happens on the positive answer, and the cast requires the host
                // activity to be a RegRallyChildActivity.
                deleteDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deleting global RegRally
                        ((RegRallyChildActivity) getActivity()).deleteRegRally();
                        deleteDialog.dismiss();
                        getActivity().finish();
                    }
                });
                deleteDialog.setNegativeButton(getString(R.string.general_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        // Name editing is wired only for phone data.
        if (!isWatchData) {
            nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // The edit icon is tinted while the field has focus and returns to white when
                    // focus is lost.
                    Utils.tintImageView(getActivity(), editImageView, hasFocus ? R.color.main_color_alternative : android.R.color.white);
                }
            });
            // Both keyboard dismissal and the IME Done action commit the name through
            // updateRegRallyName.
            nameEditText.setHandleDismissingKeyboard(new FenriroEditText.HandleDismissingKeyboard() {
                @Override
                public void dismissKeyboard() {
                    updateRegRallyName();
                }
            });
            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        updateRegRallyName();
                        // Returning true consumes Done, so the default editor action does not run
                        // after the save.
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
            // In watch mode the field cannot take focus, and the edit icon keeps the visibility
            // set by the layout.
            nameEditText.setFocusable(false);
        }

        regRallyChildListAdapter = new RegRallyChildListAdapter(getActivity(), regRally, R.layout.listitem_regrallychild);

        // Adding a total line unless the RegRally is a split one with every split achieved
        boolean isOverflow = regRally.isOverflow();
        // The footer is skipped only for a split RegRally with every split achieved: 3 planned and
        // 3 achieved gives no footer, 3 planned and 2 achieved gives one, and a non-split RegRally
        // always gets one.
        if (!regRally.isSplit() || regRally.getNbAchieved() != regRally.getNbPlanned()) {
            View bottomTotalListItem = inflater.inflate(R.layout.listitem_regrallytotal_total, list, false);
            ((TextView) bottomTotalListItem.findViewById(R.id.regrallytotal_total_targettime)).
                    setText(Utils.formatTime(regRally.getTotalTargetTime(), true, true, false));

            ((TextView) bottomTotalListItem.findViewById(R.id.regrallytotal_total_measuredtime)).
                    setText(isOverflow ? getString(R.string.general_overflow) :
                            Utils.formatTime((regRally.isSplit()) ? regRally.getTotalTime() : regRally.getTotalMeasuredTime(), true, true, false));

            TextView earlyLabel = bottomTotalListItem.findViewById(R.id.regrallytotal_total_early_label);
            TextView earlyValue = bottomTotalListItem.findViewById(R.id.regrallytotal_total_early_value);
            TextView lateLabel = bottomTotalListItem.findViewById(R.id.regrallytotal_total_late_label);
            TextView lateValue = bottomTotalListItem.findViewById(R.id.regrallytotal_total_late_value);

            // Split data shows one difference, taken from the last split. A goal relabels the
            // early column, a positive total difference puts it in the late column, and zero or a
            // negative value puts it in the early column.
            if (regRally.isSplit()) {
                String differenceText = isOverflow ? getString(R.string.general_overflow) :
                        Utils.formatTime(regRally.getLastSplitTotalDifferenceTime(), true, true, false);
                if (regRally.isGoal()) {
                    lateLabel.setVisibility(View.GONE);
                    lateValue.setVisibility(View.GONE);
                    earlyLabel.setText(R.string.regrally_detail_totalgoal);
                    earlyValue.setText(differenceText);
                } else if (regRally.getTotalDifferenceTime() > 0) {
                    earlyLabel.setVisibility(View.GONE);
                    earlyValue.setVisibility(View.GONE);
                    lateValue.setText(differenceText);
                } else {
                    lateLabel.setVisibility(View.GONE);
                    lateValue.setVisibility(View.GONE);
                    earlyValue.setText(differenceText);
                }
            } else {
                // Non-split data fills both the early and the late columns.
                earlyValue.setText(isOverflow ? getString(R.string.general_overflow) :
                        Utils.formatTime(regRally.getTotalEarlyTime(), true, true, false));
                lateValue.setText(isOverflow ? getString(R.string.general_overflow) :
                        Utils.formatTime(regRally.getTotalLateTime(), true, true, false));
            }

            // Adding an empty row between the list and the total line
            TextView textView = new TextView(getActivity());
            // The empty TextView acts as a spacer row above the totals line.
            textView.setLines(0);
            list.addFooterView(textView, null, true);
            // The totals footer is added as not selectable, unlike the spacer, and both footers
            // are added before setAdapter, which older ListView versions require.
            list.addFooterView(bottomTotalListItem, null, false);
        }

        list.setAdapter(regRallyChildListAdapter);

        // Run after the views are bound, because it sets the visibility of saveButton.
        updateSaveButtonState();

        return rootView;
    }

    /**
     * Acts only in watch mode, so in phone mode the save button keeps its layout visibility. The
     * button is shown when no record has this departure timestamp or when the stored record is not
     * similar to the in-memory one.
     */
    private void updateSaveButtonState() {
        if (isWatchData) {
            Realm realm = DB.getInstance();
            realm.beginTransaction();
            RegRallyDB regRallyDB = realm.where(RegRallyDB.class).equalTo("departureTimestamp", regRally.getDepartureTimestamp()).findFirst();
            saveButton.setVisibility(regRallyDB == null || !regRally.isSimilarTo(new RegRally(regRallyDB)) ? View.VISIBLE : View.GONE);
            realm.commitTransaction();
            realm.close();
        }
    }

    private void updateRegRallyName() {
        // The typed text is saved with keepName true, so an existing record takes the new name.
        regRally.setName(nameEditText.getText().toString());
        saveRegRally(true);

        Utils.closeKeyboard(getActivity(), nameEditText);
        // Closing the keyboard and clearing focus ends editing, and the tint is reset explicitly
        // to match.
        nameEditText.clearFocus();

        Utils.tintImageView(getActivity(), editImageView, android.R.color.white);
    }

    /**
     * With keepName true the in-memory name is kept. With false it is overwritten by the stored
     * name. When nothing is stored, the name is always replaced by the default built from the
     * departure date, even if one was typed.
     */
    private void saveRegRally(boolean keepName) {
        Realm realm = DB.getInstance();
        realm.beginTransaction();
        // Existing records are found by departure timestamp, so this timestamp is what identifies
        // a RegRally in storage.
        RegRallyDB regRallyDB = realm.where(RegRallyDB.class).
                equalTo("departureTimestamp", regRally.getDepartureTimestamp()).findFirst();
        if (regRallyDB != null) {
            if (!keepName) {
                regRally.setName(regRallyDB.getName());
            }
            // copyToRealmOrUpdate overwrites the matched record with the current in-memory state.
            realm.copyToRealmOrUpdate(new RegRallyDB(regRally));
        } else {
            // The default name fills the format string with the date part only, formatted by
            // dateFormatter.
            String name = String.format(getString(R.string.regrally_export_default_name), dateFormatter.format(new Date(regRally.getDepartureTimestamp())));
            regRally.setName(name);
            realm.copyToRealm(new RegRallyDB(regRally));
        }
        realm.commitTransaction();
        realm.close();

    }
}
