package com.fenriro.b55.ui.rally;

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
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.interfaces.RallyListener;
import com.fenriro.b55.ui.rally.stages.RallyStageActivity;
import com.fenriro.b55.utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment handling the list of Rally
 * This can be for both phone and watch rally list
 */
public class RallyListFragment extends Fragment implements RallyListener {

  /**
   * Kept apart from the adapter so rallies received before the view exists can be replayed into it
   * in onCreateView().
   */
  private final List<Rally> rallies = new ArrayList<>();
  private boolean isWatchData = true;
  private RallyListAdapter rallyListAdapter;
  private View emptyView;
  private Button deleteAllButton;
  private Button saveAllButton;
  private boolean hasReceivedAllData = false;
  private boolean isDisconnectedMode = false;

  public RallyListFragment() {
    // Use newInstance() instead
  }

  public static RallyListFragment newInstance() {
    return new RallyListFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_rally_list, container, false);
    // Arguments must be set, or this throws; a missing "EXTRA_IS_WATCH" reads as false, meaning
    // phone data.
    isWatchData = getArguments().getBoolean(Constants.EXTRA_IS_WATCH);
    ListView listView = (ListView) view.findViewById(android.R.id.list);
    emptyView = view.findViewById(android.R.id.empty);
    deleteAllButton = (Button) view.findViewById(R.id.rally_button_deleteall);
    saveAllButton = (Button) view.findViewById(R.id.rally_button_saveall);

    saveAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((RallyActivity) getActivity()).saveAllRallies();
        // Hidden right after the save is requested, without waiting for its result.
        saveAllButton.setVisibility(View.GONE);
      }
    });
    deleteAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Displays the confirmation dialog before deleting all of the Rallies in memory
        final SimpleDialogFragment deleteAllDialog = SimpleDialogFragment.newInstance(getString(R.string.general_deleteall), getString(R.string.racing_delete_rallies) + " " + getString(isWatchData ? R.string.racing_delete_watch : R.string.racing_delete_phone));
        deleteAllDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ((RallyActivity)getActivity()).deleteAllRallies(isWatchData);
            deleteAllDialog.dismiss();
          }
        });
        deleteAllDialog.setNegativeButton(getString(R.string.general_no), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // We dismiss the dialog with the negative value to do nothing
            deleteAllDialog.dismiss();
          }
        });
        deleteAllDialog.show(getActivity().getSupportFragmentManager(), null);
      }
    });
    // Given the activity as context because the adapter casts it to RallyActivity.
    rallyListAdapter = new RallyListAdapter(getActivity(), R.layout.listitem_rally, isWatchData);

    listView.setAdapter(rallyListAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Go to the stage activity when we click on the Rally
        Intent stageIntent = new Intent(getActivity(), RallyStageActivity.class);
        // position indexes rallies, so the adapter must hold the same rallies in the same order.
        // Rally has to be Serializable to go in the extra.
        stageIntent.putExtra(Constants.EXTRA_RALLY, rallies.get(position));
        stageIntent.putExtra(Constants.EXTRA_RALLY_POSITION, position);
        stageIntent.putExtra(Constants.EXTRA_IS_WATCH, isWatchData);
        stageIntent.putExtra(Constants.EXTRA_IS_DDMM, ((RallyActivity)getActivity()).isDDMM);
        stageIntent.putExtra(Constants.EXTRA_IS_AMPM, ((RallyActivity)getActivity()).isAMPM);
        startActivity(stageIntent);
      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Allows the user to delete rallies through long click which will trigger a dialog
        final SimpleDialogFragment deleteDialog = SimpleDialogFragment.newInstance(getString(R.string.general_delete), getString(R.string.racing_delete_rally) + " " + getString(isWatchData ? R.string.racing_delete_watch : R.string.racing_delete_phone));
        deleteDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // If the user confirms the deletion of a Rally, we forward the information to RallyActivity
            ((RallyActivity) getActivity()).deleteRally(position, isWatchData, rallies.get(position));
            deleteDialog.dismiss();
          }
        });
        deleteDialog.setNegativeButton(getString(R.string.general_no), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // We dismiss the dialog with the negative value to do nothing
            deleteDialog.dismiss();
          }
        });
        deleteDialog.show(getActivity().getSupportFragmentManager(), null);
        return true;
      }
    });

    // Replays rallies received while no view existed, then applies the "all received" state if it
    // has already arrived.
    addAllRalliesToAdapter();
    handleAllRalliesReceived();

    // Disconnected mode may have been set before this view was created.
    if (isDisconnectedMode) {
      emptyView.setVisibility(View.VISIBLE);
    }

    return view;
  }

  private void addRallyToAdapter(Rally rally, int rallyNumber) {
    rallyListAdapter.addItem(rally);
  }

  private void addAllRalliesToAdapter() {
    for (int i = 0; i < rallies.size(); i++) {
      Rally rally = rallies.get(i);
      addRallyToAdapter(rally, i + 1);
    }
  }

  /**
   * This methods handles what to present depending on the number of Rallies received
   */
  private void handleAllRalliesReceived() {
    // We need to make sure the data has been received before we change the state of the view.
    if (hasReceivedAllData) {
      // If there are no Rallies, we show the empty screen to indicate that no data can be shown yet
      if (rallies.size() == 0) {
        emptyView.setVisibility(View.VISIBLE);
      }
      // If we have Rallies we show the list and allow the user to delete everything
      else {
        deleteAllButton.setVisibility(View.VISIBLE);
        updateSaveAllButtonState();
      }
    }
  }

  /**
   * Can be called before onCreateView(), when the button does not exist yet.
   */
  public void updateSaveAllButtonState() {
    if (saveAllButton == null) return;

    RallyActivity rallyActivity = (RallyActivity) getActivity();
    if (rallies.size() == 0) {
      // We don't show the save button if there is no rallies!
      saveAllButton.setVisibility(View.GONE);
    } else {
      // For phone data the button visibility is left unchanged.
      if (isWatchData && rallyActivity != null) {
        // If we already have saved all of the watch rallies we don't show the button
        List<Rally> phoneRallies = rallyActivity.getPhoneRallies();
        boolean isWatchRallySaved = false;
        // Stops at the first watch rally that has no similar phone rally. isWatchRallySaved ends
        // true only if every watch rally matched, so an empty phone list shows the button.
        for (int i = 0; i < rallies.size(); i++) {
          isWatchRallySaved = false;
          for (int j = 0; j < phoneRallies.size(); j++) {
            if (rallies.get(i).isSimilarTo(phoneRallies.get(j))) {
              isWatchRallySaved = true;
              break;
            }
          }

          // If at least one of the Rallies doesn't exist in the saved list, we get out of the loop and we will show the button
          if (!isWatchRallySaved) {
            break;
          }
        }
        saveAllButton.setVisibility(isWatchRallySaved ? View.GONE : View.VISIBLE);
      }
    }
  }

  public void setDisconnectMode() {
    isDisconnectedMode = true;
    // emptyView should be instantiated if this method is called after the Fragment itself has been initialized
    if (emptyView != null) {
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  private void handleEmptyScreen() {
    if (emptyView != null) {
      emptyView.setVisibility(rallies.size() == 0 ? View.VISIBLE : View.GONE);
    }
    if (deleteAllButton != null) {
      deleteAllButton.setVisibility(rallies.size() == 0 ? View.GONE : View.VISIBLE);
    }
    // Only when looking at Watch rallies do we present the Save All Rallies button
    if (isWatchData && saveAllButton != null) {
      updateSaveAllButtonState();
    }
  }

  public void notifyDataSetChanged() {
    if (rallyListAdapter != null) {
      rallyListAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onRallyAdded(Rally rally, int rallyNumber) {
    // Rally number 0 marks the start of a new batch.
    if (rallyNumber == 0) {
      // The first Rally resets both the list in memory and the Adapter list
      rallies.clear();
      if (rallyListAdapter != null) {
        rallyListAdapter.clear();
      }
    }
    rallies.add(rally);

    // When the fragment is not added, onCreateView() replays the rally from the list instead.
    if (isAdded()) {
      addRallyToAdapter(rally, rallyNumber);
    }
  }

  @Override
  public void onRallyUpdated(Rally rally) {
    // A rally already in the list is replaced, then the adapter is updated
    for (int i = 0; i < rallies.size(); i++) {
      if (rallies.get(i).compareTo(rally) == 0) {
        rallies.set(i, rally);
        break;
      }
    }

    if (isAdded()) {
      rallyListAdapter.updateItem(rally);
    }
  }

  @Override
  public void onRallySaved(Rally rally) {
    rallies.add(rally);
    // Sorted by Rally's natural ordering, then the adapter is rebuilt so its order matches
    // rallies, which click positions index.
    Collections.sort(rallies);

    if (isAdded()) {
      rallyListAdapter.clear();
      addAllRalliesToAdapter();
    }
  }

  @Override
  public void onAllRallyReceived() {
    hasReceivedAllData = true;
    if (isAdded()) {
      handleAllRalliesReceived();
    }
    // Runs even when not added, because handleEmptyScreen() null-checks each view.
    handleEmptyScreen();
  }

  @Override
  public void onRallyDeleted(Rally rally) {
    // Removes the same index from both lists, keeping them aligned; only the first equal rally is
    // removed.
    for (int i = 0; i < rallies.size(); i++) {
      if (rallies.get(i).equals(rally)) {
        rallies.remove(i);
        if (rallyListAdapter != null) {
          rallyListAdapter.remove(i);
        }
        break;
      }
    }

    handleEmptyScreen();
  }

  @Override
  public void onAllDeleted() {
    rallies.clear();
    if (rallyListAdapter != null) {
      rallyListAdapter.clear();
    }

    handleEmptyScreen();
  }
}
