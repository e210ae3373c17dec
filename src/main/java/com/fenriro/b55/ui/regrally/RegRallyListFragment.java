/*
 * Shows a list of RegRally entries from either the watch or the phone, chosen by the
 * EXTRA_IS_WATCH argument, with delete, save and configure buttons. The hosting RegRallyActivity
 * pushes data in through the RegRallyListener callbacks, which keep the regRallies field and the
 * list adapter in step. Entries reach the adapter only while the first entry is started; a first
 * entry that is not started marks a pending configuration and is shown only on the configure
 * button's label. Button visibility is recalculated once onAllRegRallyReceived has set
 * hasReceivedAllData, and again after each delete. Every user action is handed to
 * RegRallyActivity, so this fragment must be hosted by that activity.
 */
package com.fenriro.b55.ui.regrally;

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
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.ui.dialogs.RacingMultiDialogFragment;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.interfaces.RegRallyListener;
import com.fenriro.b55.ui.regrally.childs.RegRallyChildActivity;
import com.fenriro.b55.ui.regrally.configuration.RegRallyConfigurationActivity;
import com.fenriro.b55.utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegRallyListFragment extends Fragment implements RegRallyListener {
    private RegRallyListAdapter regRallyListAdapter;

    /**
     * Local copy of the entries in the order they were received or sorted; list positions are used
     * as adapter indexes and as positions sent to the activity.
     */
    private final List<RegRally> regRallies = new ArrayList<>();
    private View emptyView;
    private Button deleteAllButton, saveAllButton, setRegRallyButton;

    private boolean isWatchData = true;
    /**
     * Set by onAllRegRallyReceived; onCreateView uses it to apply the button state when the data
     * arrived before the view existed.
     */
    private boolean hasReceivedAllData = false;
    private boolean isDisconnectedMode = false;


    /**
     * The returned fragment has no arguments, yet onCreateView reads getArguments(), so the caller
     * must attach a Bundle holding EXTRA_IS_WATCH before the view is created.
     */
    public static RegRallyListFragment newInstance() {
        return new RegRallyListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_regrally_list, container, false);

        isWatchData = getArguments().getBoolean(Constants.EXTRA_IS_WATCH);

        ListView listView = (ListView) view.findViewById(android.R.id.list);

        emptyView = view.findViewById(android.R.id.empty);

        deleteAllButton = (Button) view.findViewById(R.id.regrally_button_deleteall);
        saveAllButton = (Button) view.findViewById(R.id.regrally_button_saveall);
        setRegRallyButton = (Button) view.findViewById(R.id.regrally_button_configuration);

        // Watch data gets the singular label and phone data the plural one.
        saveAllButton.setText(isWatchData ? R.string.general_save : R.string.general_saveall);

        saveAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegRallyActivity) getActivity()).saveAllRegRallies();
                // Hidden right after the request so the same entries are not saved twice from one
                // click.
                saveAllButton.setVisibility(View.GONE);
            }
        });


        deleteAllButton.setText(isWatchData ? R.string.general_delete : R.string.general_deleteall);

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The multi-choice dialog is created here without listeners; its button choices
                // are handled outside this fragment.
                if (isWatchData) { //For watch data : 3 Buttons in dialog box
                    RacingMultiDialogFragment deleteDialog = RacingMultiDialogFragment.newInstance(
                            R.string.general_delete,
                            R.string.regrally_delete_message,
                            new int[]{
                                    R.string.regrally_delete,
                                    R.string.regrally_deleteall,
                                    R.string.general_cancel
                            },
                            true
                    );
                    deleteDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "delete");
                } else {//For phone data : 2 buttons in dialog box
                    final SimpleDialogFragment deleteAllDialog = SimpleDialogFragment.newInstance(
                            getString(R.string.general_deleteall),
                            getString(R.string.racing_delete_regrallies) + " " + getString(R.string.racing_delete_phone));

                    deleteAllDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((RegRallyActivity) getActivity()).deleteAllRegRallies(isWatchData, false);
                            deleteAllDialog.dismiss();
                        }
                    });
                    deleteAllDialog.setNegativeButton(getString(R.string.general_no), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteAllDialog.dismiss();
                        }
                    });
                    deleteAllDialog.show(getActivity().getSupportFragmentManager(), null);
                }
            }
        });


        // Configuration is sent only to the watch, so the button is hidden for phone data.
        setRegRallyButton.setVisibility(isWatchData ? View.VISIBLE : View.GONE);
        setRegRallyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A started first entry means a rally is already on the watch, so the user must
                // agree to delete it before configuring a new one.
                if (regRallies.size() != 0 && regRallies.get(0).isStarted()) {
                    final SimpleDialogFragment setRegRallyDialog =
                            SimpleDialogFragment.newInstance(
                                    R.string.regrally_set_problem_title,
                                    R.string.regrally_set_problem_message
                            );

                    setRegRallyDialog.setPositiveButton(getString(R.string.general_delete), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((RegRallyActivity) getActivity()).deleteAllRegRallies(isWatchData, true);
                            // Cleared locally before the configuration screen opens, so
                            // startRegRallyConfigurationActivity finds an empty list and passes no
                            // entry to edit.
                            regRallies.clear();
                            startRegRallyConfigurationActivity();
                            setRegRallyDialog.dismiss();
                        }
                    });

                    setRegRallyDialog.setNegativeButton(getString(R.string.general_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setRegRallyDialog.dismiss();
                        }
                    });


                    setRegRallyDialog.show(getActivity().getSupportFragmentManager(), null);
                } else {
                    startRegRallyConfigurationActivity();
                }
            }
        });

        // The adapter starts empty and is filled by addAllRegRalliesToAdapter or by later
        // onRegRallyAdded calls.
        regRallyListAdapter = new RegRallyListAdapter(getActivity(), R.layout.listitem_regrally, isWatchData);
        listView.setAdapter(regRallyListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), RegRallyChildActivity.class);
                intent.putExtra(Constants.EXTRA_REGRALLY, regRallies.get(position));
                intent.putExtra(Constants.EXTRA_REGRALLY_POSITION, position);
                intent.putExtra(Constants.EXTRA_IS_WATCH, isWatchData);
                // Date and time format flags are read from the host activity at click time, so the
                // child screen uses the current settings.
                intent.putExtra(Constants.EXTRA_IS_DDMM,((RegRallyActivity)getActivity()).isDDMM);
                intent.putExtra(Constants.EXTRA_IS_AMPM, ((RegRallyActivity)getActivity()).isAMPM);
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                final SimpleDialogFragment deleteDialog = SimpleDialogFragment.newInstance(
                        getString(R.string.general_delete),
                        getString(R.string.racing_delete_regrally) + " "
                                + getString(isWatchData ? R.string.racing_delete_watch : R.string.racing_delete_phone));

                deleteDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RegRallyActivity) getActivity()).deleteRegRally(position, isWatchData, regRallies.get(position));
                        deleteDialog.dismiss();
                    }
                });

                deleteDialog.setNegativeButton(getString(R.string.general_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });

                deleteDialog.show(getActivity().getSupportFragmentManager(), null);

                // Returning true consumes the long press, so no normal item click follows it.
                return true;

            }
        });

        // Fills the adapter with entries that arrived before the view existed; callbacks received
        // while the fragment was detached did not touch the adapter.
        addAllRegRalliesToAdapter();

        handleAllRegRalliesReceived();

        return view;
    }

    /**
     * When a configuration exists, the first entry is passed so the configuration screen can start
     * from it; otherwise the screen opens with no entry.
     */
    private void startRegRallyConfigurationActivity() {
        Intent intent = new Intent(getActivity(), RegRallyConfigurationActivity.class);
        if (regRallies.size() > 0) {
            intent.putExtra(Constants.EXTRA_REGRALLY, regRallies.get(0));
        }
        startActivity(intent);
    }

    private void addRegRallyToAdapter(RegRally regRally) {
        regRallyListAdapter.addItem(regRally);
    }

    /**
     * If the first entry is not started, nothing is listed, because the list then holds only a
     * pending configuration. An empty list also adds nothing.
     */
    private void addAllRegRalliesToAdapter() {
        if (regRallies.size() > 0 && !regRallies.get(0).isStarted())
            return;
        for (int i = 0; i < regRallies.size(); i++) {
            addRegRallyToAdapter(regRallies.get(i));
        }
    }


    private void handleAllRegRalliesReceived() {
        if (hasReceivedAllData) {
            updateButtonsState();
        }
    }

    /**
     * Acts only for watch data; the button is hidden when the list is empty and shown when at
     * least one watch entry has no similar phone entry. For example, with watch [A, B] and phone
     * [A], A matches, B does not, the loop stops at B with the flag false, and the button becomes
     * visible.
     */
    public void updateSaveAllButtonState() {
        if (saveAllButton == null)
            return;
        if (isWatchData) {
            // When the first entry is not started, the current visibility is left as it is.
            if (regRallies.size() <= 0 || regRallies.get(0).isStarted()) {
                RegRallyActivity regRallyActivity = (RegRallyActivity) getActivity();
                /* If there are no RegRally, don't show the buton */
                if (regRallies.size() == 0) {
                    saveAllButton.setVisibility(View.GONE);
                    return;
                }

                // A null activity means the fragment is detached, so the phone list cannot be read
                // and visibility stays unchanged.
                if (isWatchData && regRallyActivity != null) {
                    /* Compare each Watch RegRally with phone rallies to see their visibility */
                    boolean isAlreadyInPhone = false;
                    List<RegRally> phoneRallies = regRallyActivity.getPhoneRegRallies();
                    for (int i = 0; i < regRallies.size(); i++) {
                        // Reset for each watch entry, so the flag ends true only if every entry
                        // found a similar phone entry.
                        isAlreadyInPhone = false;
                        for (int j = 0; j < phoneRallies.size(); j++) {
                            if (regRallies.get(i).isSimilarTo(phoneRallies.get(j))) {
                                isAlreadyInPhone = true;
                                break;
                            }
                        }
                        if (isAlreadyInPhone == false) {
                            break;
                        }
                    }
                    saveAllButton.setVisibility(isAlreadyInPhone ? View.GONE : View.VISIBLE);
                    return;
                }
            }
        }
    }

    /**
     * Starts by hiding save and delete and resetting the label, then picks one of three states
     * from the first entry: empty list, pending configuration, or started rallies.
     */
    public void updateButtonsState() {
        if (setRegRallyButton != null) {
            setRegRallyButton.setText(R.string.regrally_set_empty);
        }
        if (saveAllButton != null) {
            saveAllButton.setVisibility(View.GONE);
        }

        if (deleteAllButton != null) {
            deleteAllButton.setVisibility(View.GONE);
        }

        if (regRallies.size() == 0) {
            // The empty view is shown only for phone data; the watch list relies on the configure
            // button instead.
            if (isWatchData == false)
                emptyView.setVisibility(View.VISIBLE);
        } else if (regRallies.get(0).isStarted() == false) {
            // Shows how many splits or stages are planned, padded to two digits; a split
            // configuration with getNbPlanned() of 5 gives "05" in the split string.
            setRegRallyButton.setText(String.format(getString(regRallies.get(0).isSplit() ? R.string.regrally_set_splits_configured : R.string.regrally_set_stages_configured), String.format("%02d", regRallies.get(0).getNbPlanned())));
        } else {
            deleteAllButton.setVisibility(View.VISIBLE);
            setRegRallyButton.setText(R.string.regrally_set_empty);
            // The save button was hidden above and is shown again here only if some watch entry is
            // missing from the phone.
            updateSaveAllButtonState();
        }
    }

    /**
     * Called when the watch is not reachable; the phone list then shows its empty view.
     */
    public void setDisconnectMode() {
        isDisconnectedMode = true;
        if (isWatchData == false)
            emptyView.setVisibility(View.VISIBLE);
    }

    private void handleEmptyScreen() {
        if (emptyView != null) {
            // Mirrors the empty-view rule in updateButtonsState: visible only for an empty phone
            // list.
            emptyView.setVisibility(regRallies.size() == 0 && isWatchData == false ? View.VISIBLE : View.GONE);
        }

        // Buttons are not touched when there are no entries or only a pending configuration.
        if (regRallies.size() == 0 || regRallies.get(0).isStarted() == false)
            return;

        if (deleteAllButton != null) {
            deleteAllButton.setVisibility(regRallies.size() == 0 ? View.GONE : View.VISIBLE);
        }

        if (isWatchData == true && saveAllButton != null)
            updateSaveAllButtonState();
    }

    /**
     * Redraws the rows without changing which entries the adapter holds.
     */
    public void notifyDataSetChanged() {
        if (regRallyListAdapter != null) {
            regRallyListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRegRallyAdded(RegRally regRally, int position) {
        // Position 0 starts a fresh transfer, so earlier entries are dropped from both the list
        // and the adapter to avoid duplicates.
        if (position == 0) {
            regRallies.clear();
            if (regRallyListAdapter != null) {
                regRallyListAdapter.clear();
            }
        }
        regRallies.add(regRally);
        // Only attached fragments touch the adapter; the entries kept in regRallies are listed
        // later by onCreateView through addAllRegRalliesToAdapter.
        if (isAdded() && regRallies.get(0).isStarted())
            addRegRallyToAdapter(regRally);
    }

    @Override
    public void onRegRallyUpdated(RegRally regRally) {
        for (int i = 0; i < regRallies.size(); i++) {
            // Entries are matched by compareTo, not equals, and only the first match is replaced;
            // an update with no match leaves the list unchanged.
            if (regRallies.get(i).compareTo(regRally) == 0) {
                regRallies.set(i, regRally);
                break;
            }
        }
        if (isAdded())
            regRallyListAdapter.updateItem(regRally);
    }

    @Override
    public void onRegRallySaved(RegRally regRally) {
        // The saved entry is inserted by sorting the whole list, and the adapter is then rebuilt
        // so its order matches the list.
        regRallies.add(regRally);
        Collections.sort(regRallies);
        if (isAdded()) {
            regRallyListAdapter.clear();
            addAllRegRalliesToAdapter();
        }
    }

    @Override
    public void onAllRegRallyReceived() {
        hasReceivedAllData = true;
        // Button state depends on the view, so it is applied now only when attached; otherwise
        // onCreateView applies it later through the flag.
        if (isAdded())
            handleAllRegRalliesReceived();
        handleEmptyScreen();
    }

    @Override
    public void onRegRallyDeleted(RegRally regRally) {
        // Matched by equals; the same index is removed from the adapter, which assumes the adapter
        // holds the entries in the same order as regRallies.
        for (int i = 0; i < regRallies.size(); i++) {
            if (regRallies.get(i).equals(regRally)) {
                regRallies.remove(i);
                if(regRallyListAdapter != null)
                    regRallyListAdapter.remove(i);
                break;
            }
        }
        handleEmptyScreen();
    }

    @Override
    public void onAllDeleted() {
        regRallies.clear();
        if(regRallyListAdapter != null)
            regRallyListAdapter.clear();
        handleEmptyScreen();
        updateButtonsState();
    }

    @Override
    public void onAllWithoutConfigurationDeleted(List<RegRally> regRallies) {
        this.regRallies.clear();
        this.regRallies.addAll(regRallies);
        if(regRallyListAdapter != null)
            regRallyListAdapter.clear();
        // With a remaining first entry that is not started, this shows the planned-count label
        // instead of the delete button.
        updateButtonsState();
    }
}
