/*
 * Shows the watch or phone race list and lets the user open a race, delete one, delete all or save
 * all, each through the hosting RaceActivity. The activity reports changes through the
 * RaceListener callbacks. These edit the races list and mirror each change into RaceListAdapter
 * once the view exists. races outlives the view, so onCreateView builds a new adapter and refills
 * it from races. A race's index in races must equal its row position, because the click handlers
 * look races up by position. Whether the empty view and the delete-all and save-all buttons show
 * depends on the list size, on the received-all-data flag and, for watch data, on which races
 * already have a similar phone race.
 */
package com.fenriro.b55.ui.race;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Race;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.interfaces.RaceListener;
import com.fenriro.b55.ui.race.laps.RaceLapActivity;
import com.fenriro.b55.utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RaceListFragment extends Fragment implements RaceListener {

    private final List<Race> races = new ArrayList<Race>();
    /**
     * Set in onCreateView from the arguments; chooses the adapter mode and the wording of the
     * delete dialogs.
     */
    private boolean isWatchData = true;
    /**
     * Set by onAllRaceReceived; until then handleAllRacesReceived does nothing, so a view built
     * earlier shows neither the empty view nor delete-all.
     */
    private boolean hasReceivedAllData = false;
    private boolean isDisconnectedMode = false;

    private RaceListAdapter raceListAdapter;
    private View emptyView;
    private Button deleteAllButton;
    private Button saveAllButton;

    public static RaceListFragment newInstance() {
        return new RaceListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_race_list, container, false);

        // Arguments are required here, with EXTRA_IS_WATCH telling watch data from phone data.
        isWatchData = getArguments().getBoolean(Constants.EXTRA_IS_WATCH);

        // get references to ListView and handlers
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        emptyView = v.findViewById(android.R.id.empty);
        deleteAllButton = (Button) v.findViewById(R.id.race_button_deleteall);
        saveAllButton = (Button) v.findViewById(R.id.race_button_saveall);

        saveAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RaceActivity) getActivity()).saveAllRaces();
                // Hidden as soon as the activity is asked to save, without waiting for a result.
                saveAllButton.setVisibility(View.GONE);
            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SimpleDialogFragment deleteAllDialog = SimpleDialogFragment.newInstance(getString(R.string.general_deleteall),
                        getString(R.string.racing_delete_races) + " " + getString(isWatchData ? R.string.racing_delete_watch : R.string.racing_delete_phone));

                deleteAllDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((RaceActivity) getActivity()).deleteAllRaces(isWatchData);
                        deleteAllDialog.dismiss();
                    }
                });

                deleteAllDialog.setNegativeButton(getString(R.string.general_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteAllDialog.dismiss();
                    }
                });

                deleteAllDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        raceListAdapter = new RaceListAdapter(getActivity(), R.layout.listitem_race, isWatchData);
        listView.setAdapter(raceListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Show the laps of the selected race
                Intent intent = new Intent(getActivity(), RaceLapActivity.class);
                // Reads races at the clicked position, so races and the adapter must keep the same
                // order.
                intent.putExtra(Constants.EXTRA_RACE, races.get(position));
                intent.putExtra(Constants.EXTRA_RACE_POSITION, position);
                intent.putExtra(Constants.EXTRA_IS_WATCH, isWatchData);
                intent.putExtra(Constants.EXTRA_IS_DDMM, ((RaceActivity) getActivity()).isDDMM);
                intent.putExtra(Constants.EXTRA_IS_AMPM, ((RaceActivity) getActivity()).isAMPM);

                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Alert dialog creation
                final SimpleDialogFragment deleteDialog = SimpleDialogFragment.newInstance(getString(R.string.general_delete), getString(R.string.racing_delete_race)
                        + " " + getString(isWatchData ? R.string.racing_delete_watch : R.string.racing_delete_phone));

                // The race is looked up when Yes is pressed, using the position captured at the
                // long press.
                deleteDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((RaceActivity) getActivity()).deleteRace(position, isWatchData, races.get(position));

                        deleteDialog.dismiss();
                    }
                });

                deleteDialog.setNegativeButton(getString(R.string.general_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteDialog.dismiss();
                    }
                });

                deleteDialog.show(getActivity().getSupportFragmentManager(), null);

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        // Refills the new adapter and reapplies the state from earlier callbacks, which may have
        // arrived while no view existed.
        addAllRacesToAdapter();
        handleAllRacesReceived();

        if (isDisconnectedMode) {
            emptyView.setVisibility(View.VISIBLE);
        }
        return v;
    }

    private void addRaceToAdapter(Race race, int position) {
        raceListAdapter.addItem(race);
    }

    private void addAllRacesToAdapter() {
        // The index advances inside the call argument, so each race is added once, in list order.
        for (int i = 0; i < races.size(); ) {
            Race race = races.get(i);
            addRaceToAdapter(race, ++i);
        }
    }

    private void handleAllRacesReceived() {
        if (hasReceivedAllData) {
            // Once all data has arrived, an empty list shows the empty view; otherwise delete-all
            // is shown and save-all is decided.
            if (races.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                deleteAllButton.setVisibility(View.VISIBLE);

                updateSaveAllButtonState();
            }
        }
    }

    public void updateSaveAllButtonState() {
        RaceActivity activity = (RaceActivity) getActivity();
        // An empty list always hides save-all. For watch data, save-all shows only when at least
        // one watch race has no similar phone race, e.g. three watch races of which two match
        // leave it visible. For phone data, or with no activity, the button is left as it is.
        if (races.size() == 0) {
            saveAllButton.setVisibility(View.GONE);
            return;
        } else if (isWatchData && activity != null) {
            List<Race> phoneRaces = activity.getPhoneRaces();
            boolean hasAlreadyBeenSaved = true;
            for (int i = 0; i < races.size(); i++) {
                Race race = races.get(i);
                boolean found = false;
                for (int j = 0; j < phoneRaces.size(); j++) {
                    if (race.isSimilarTo(phoneRaces.get(j))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    hasAlreadyBeenSaved = false;
                    break;
                }
            }

            saveAllButton.setVisibility(hasAlreadyBeenSaved ? View.GONE : View.VISIBLE);
        }
    }

    public void setDisconnectMode() {
        isDisconnectedMode = true;
        // The view must already exist here; onCreateView reapplies the flag for views built later.
        emptyView.setVisibility(View.VISIBLE);
    }

    private void handleEmptyScreen() {
        // Each view is null-checked because callbacks can arrive before onCreateView has run.
        if (emptyView != null) {
            emptyView.setVisibility(races.size() == 0 ? View.VISIBLE : View.GONE);
        }
        if (deleteAllButton != null) {
            deleteAllButton.setVisibility(races.size() == 0 ? View.GONE : View.VISIBLE);
        }
        if (isWatchData && saveAllButton != null) {
            updateSaveAllButtonState();
        }
    }

    public void notifyDataSetChanged() {
        if (raceListAdapter != null) {
            raceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRaceAdded(Race race, int position) {
        // Position 0 starts a new batch, so the list and the adapter are emptied first; a race
        // that arrives while the fragment is detached is only stored, and onCreateView adds it
        // later.
        if (position == 0) {
            races.clear();
            if (raceListAdapter != null) {
                raceListAdapter.clear();
            }
        }
        races.add(race);

        if (isAdded()) {
            addRaceToAdapter(race, position);
        }
    }

    @Override
    public void onRaceUpdated(Race updatedRace) {
        for (int i = 0; i < races.size(); i++) {
            Race race = races.get(i);
            // Matched here with compareTo, while the adapter's updateItem matches with equals.
            if (race.compareTo(updatedRace) == 0) {
                races.set(i, updatedRace);
                break;
            }
        }

        if (isAdded()) {
            raceListAdapter.updateItem(updatedRace);
        }
    }

    @Override
    public void onRaceSaved(Race race) {
        races.add(race);
        // Sorted into natural order, then the adapter is rebuilt from scratch so its rows follow
        // the same order as races.
        Collections.sort(races);

        if (isAdded()) {
            raceListAdapter.clear();
            addAllRacesToAdapter();
        }
    }

    @Override
    public void onAllRaceReceived() {
        hasReceivedAllData = true;

        // The buttons and the empty view are touched only when the fragment is attached;
        // handleEmptyScreen guards itself against null.
        if (isAdded()) {
            handleAllRacesReceived();
        }

        handleEmptyScreen();
    }

    @Override
    public void onRaceDeleted(Race race) {
        for (int i = 0; i < races.size(); ) {
            Race deletedRace = races.get(i);

            // The same index is removed from races and from the adapter to keep them aligned; only
            // the first equal race goes, and i advances only past races that do not match.
            if (deletedRace.equals(race)) {
                races.remove(i);
                if (raceListAdapter != null) {
                    raceListAdapter.remove(i);
                }
                break;
            }

            ++i;
        }

        handleEmptyScreen();
    }

    @Override
    public void onAllDeleted() {
        races.clear();
        if (raceListAdapter != null) {
            raceListAdapter.clear();
        }

        handleEmptyScreen();
    }
}
