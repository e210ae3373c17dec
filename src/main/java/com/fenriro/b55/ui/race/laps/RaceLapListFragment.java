/*
 * Shows one race passed in the fragment arguments, with its name, departure date and time, length,
 * laps and total time, and lets the user rename it, change its length, save it or delete it.
 * onCreateView reads the race and the format flags from the arguments, fills the header views and
 * wires the listeners. It then sets an adapter whose list ends in a spacer footer and a total
 * footer; tapping a row opens RaceSplitActivity with the same extras plus the tapped position. For
 * watch races the name is a generated label that cannot be edited, and the save button shows only
 * while no stored RaceDB has the same departure timestamp. saveRace writes the race to Realm keyed
 * by that timestamp, and the public updateRaceLength applies a new length to the race, the adapter
 * and the label.
 */
package com.fenriro.b55.ui.race.laps;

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
import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.db.RaceDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.elements.FenriroEditText;
import com.fenriro.b55.ui.elements.KMDialogFragment;
import com.fenriro.b55.ui.race.splits.RaceSplitActivity;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RaceLapListFragment extends Fragment
{
    /**
     * Pencil icon shown only for phone races; it is tinted with the accent color while the name
     * has focus and white otherwise.
     */
    private ImageView editImageView;
    private FenriroEditText nameEditText;
    private TextView lapLengthTextView;
    private RaceLapListAdapter raceLapListAdapter;
    private Race race;
    /**
     * Overwritten from the arguments in onCreateView; it picks the generated or the stored name,
     * the delete message, name editing and the save-button check.
     */
    private boolean isWatchData = true;
    /**
     * Kept as a field because saveRace also uses it to build the default name for a race that is
     * not yet stored.
     */
    private SimpleDateFormat dateFormatter;

    public static RaceLapListFragment newInstance()
    {
        return new RaceLapListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_racelap_list, container, false);
        isWatchData = getArguments().getBoolean(Constants.EXTRA_IS_WATCH);
        race = (Race) getArguments().getSerializable(Constants.EXTRA_RACE);
        // Zero-based position; for watch races it is shown plus one as two digits, so position 4
        // gives "05".
        final int racePosition = getArguments().getInt(Constants.EXTRA_RACE_POSITION);
        boolean isDDMM = getArguments().getBoolean(Constants.EXTRA_IS_DDMM);
        boolean isAMPM = getArguments().getBoolean(Constants.EXTRA_IS_AMPM);
        dateFormatter = Utils.prepareDateFormatter(isDDMM);
        SimpleDateFormat timeFormatter = Utils.prepareTimeFormatter(isAMPM, true);
        ListView raceLapListView = (ListView) v.findViewById(android.R.id.list);
        Button deleteButton = (Button) v.findViewById(R.id.racelap_button_delete);
        final Button saveButton = (Button) v.findViewById(R.id.racelap_button_save);
        nameEditText = (FenriroEditText) v.findViewById(R.id.racelap_edittext_name);
        TextView dateTimeTextView = (TextView) v.findViewById(R.id.racelap_textview_datetime);
        lapLengthTextView = (TextView) v.findViewById(R.id.racelap_textview_laplength);
        editImageView = (ImageView) v.findViewById(R.id.racelap_imageview_edit);
        nameEditText.setText(isWatchData ? String.format(getString(R.string.race_watch_list_format), String.format("%02d", racePosition+1)) : race.getName());
        // Date and time both come from the departure timestamp in milliseconds, and
        // Utils.cleanTimeText is applied only to the time part.
        dateTimeTextView.setText(dateFormatter.format(new Date(race.getDepartureTimestamp())) + " - " + Utils.cleanTimeText(timeFormatter.format(new Date(race.getDepartureTimestamp()))));
        // The stored length is divided by 1000 for display, so 42195 is shown as 42.195 with the
        // km or mi unit from race.isMiles().
        setRaceLength((float) race.getLength() / 1000, race.isMiles());
        lapLengthTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                long lapLength = race.getLength();
                // The dialog starts from the raw stored length and the current unit, and takes the
                // range 0 to 99999.
                KMDialogFragment dialogFragment = KMDialogFragment.newInstance(lapLength, race.isMiles() ? KMDialogFragment.UNIT_MI : KMDialogFragment.UNIT_KM, 0, 99999);
                dialogFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "laplength");
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // With false, an existing record keeps its stored name, and a race that is not
                // stored yet gets the default dated name.
                saveRace(false);
                saveButton.setVisibility(View.GONE);
                getActivity().finish();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final SimpleDialogFragment deleteDialog = SimpleDialogFragment.newInstance(getString(R.string.general_delete), getString(R.string.racing_delete_race) + " " + getString(isWatchData ? R.string.racing_delete_watch : R.string.racing_delete_phone));
                // The deletion itself is done by the host, which must be a RaceLapActivity for
                // this cast to work, and the screen then closes because the race is gone.
                deleteDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        ((RaceLapActivity) getActivity()).deleteRace();
                        deleteDialog.dismiss();
                        getActivity().finish();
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
        // Only phone races can be renamed; the Done key and the keyboard-dismiss callback both
        // commit the name through updateRaceName.
        if (!isWatchData)
        {
            nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    Utils.tintImageView(getActivity(), editImageView, hasFocus ? R.color.main_color_alternative : android.R.color.white);
                }
            });
            nameEditText.setHandleDismissingKeyboard(new FenriroEditText.HandleDismissingKeyboard()
            {
                @Override
                public void dismissKeyboard()
                {
                    updateRaceName();
                }
            });
            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    // Only Done is consumed; other editor actions return false so the default
                    // handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        updateRaceName();
                        return true;
                    }
                    return false;
                }
            });
            editImageView.setVisibility(View.VISIBLE);
            editImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    nameEditText.requestFocus();
                    Utils.openKeyboard(getActivity(), nameEditText);
                    Utils.tintImageView(getActivity(), editImageView, R.color.main_color_alternative);
                }
            });
        }
        else
        {
            // Watch races keep their generated label, so the field cannot take focus.
            nameEditText.setFocusable(false);
        }
        raceLapListAdapter = new RaceLapListAdapter(getActivity(), race, R.layout.listitem_racelap);
        View totalRow = inflater.inflate(R.layout.listitem_racelap_total, raceLapListView, false);
        TextView totalTextView = (TextView) totalRow.findViewById(R.id.racelaptotal_list_element_textview_totalvalue);
        // An overflowed race shows a fixed overflow text instead of the formatted total time.
        totalTextView.setText(race.isOverflow() ? getString(R.string.general_overflow) : Utils.formatTime(race.getTotalTime(), true, true, true));
        TextView spacerRow = new TextView(getActivity());
        // An empty, zero-line row, added as a selectable footer before the total row.
        spacerRow.setLines(0);
        raceLapListView.addFooterView(spacerRow, null, true);
        // The total row is added as a non-selectable footer, so it shows below the laps.
        raceLapListView.addFooterView(totalRow, null, false);
        // Both footers are added before setAdapter, which older ListView versions require.
        raceLapListView.setAdapter(raceLapListAdapter);
        raceLapListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                Intent raceSplitIntent = new Intent(getActivity(), RaceSplitActivity.class);
                raceSplitIntent.putExtra(Constants.EXTRA_RACE, race);
                raceSplitIntent.putExtra(Constants.EXTRA_IS_WATCH, isWatchData);
                raceSplitIntent.putExtra(Constants.EXTRA_RACE_POSITION, racePosition);
                // There is no header, so for lap rows the list position equals the lap index.
                raceSplitIntent.putExtra(Constants.EXTRA_LAP_POSITION, position);
                raceSplitIntent.putExtra(Constants.EXTRA_IS_DDMM, ((RaceLapActivity) getActivity()).isDDMM);
                raceSplitIntent.putExtra(Constants.EXTRA_IS_AMPM, ((RaceLapActivity) getActivity()).isAMPM);
                startActivity(raceSplitIntent);
            }
        });
        if (isWatchData)
        {
            // Realm lookup by departure timestamp, done inside a transaction that is committed and
            // closed before the view is returned.
            Realm realm = DB.getInstance();
            realm.beginTransaction();
            RaceDB raceDB = realm.where(RaceDB.class).equalTo("departureTimestamp", race.getDepartureTimestamp()).findFirst();
            // The save button stays visible only while this watch race has no stored record.
            saveButton.setVisibility(raceDB != null ? View.GONE : View.VISIBLE);
            realm.commitTransaction();
            realm.close();
        }
        return v;
    }

    /**
     * Formats the length with the resource format and appends the km or mi unit text.
     */
    private void setRaceLength(float length, boolean miles)
    {
        lapLengthTextView.setText(String.format(getString(R.string.formatter_three_decimals), length) + " " + getString(miles ? R.string.race_length_unit_mi : R.string.race_length_unit_km));
    }

    /**
     * Copies the typed text into the race and saves it with editedName true so that text is kept;
     * then it closes the keyboard, clears focus and resets the icon tint.
     */
    private void updateRaceName()
    {
        race.setName(nameEditText.getText().toString());
        saveRace(true);
        Utils.closeKeyboard(getActivity(), nameEditText);
        nameEditText.clearFocus();
        Utils.tintImageView(getActivity(), editImageView, android.R.color.white);
    }

    /**
     * Looks up the record by departure timestamp; an existing record is replaced by
     * copyToRealmOrUpdate, and a missing one is inserted with copyToRealm. Without an edited name,
     * the stored name is copied back first so a plain save does not undo an earlier rename. A new
     * record always gets the default dated name, whatever name the race held.
     */
    private void saveRace(boolean editedName)
    {
        Realm realm = DB.getInstance();
        realm.beginTransaction();
        RaceDB raceDB = realm.where(RaceDB.class).equalTo("departureTimestamp", race.getDepartureTimestamp()).findFirst();
        if (raceDB != null)
        {
            if (!editedName)
            {
                race.setName(raceDB.getName());
            }
            realm.copyToRealmOrUpdate(new RaceDB(race));
        }
        else
        {
            race.setName(String.format(getString(R.string.race_export_default_name), dateFormatter.format(new Date(race.getDepartureTimestamp()))));
            realm.copyToRealm(new RaceDB(race));
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Only updates the in-memory race, the adapter and the label; Realm is written only by a later
     * saveRace. For example, 1609 with miles set is shown as 1.609 mi.
     */
    public void updateRaceLength(int length, boolean miles)
    {
        race.setLength(length);
        race.setMiles(miles);
        raceLapListAdapter.updateItem(race);
        setRaceLength((float) length / 1000, miles);
    }
}
