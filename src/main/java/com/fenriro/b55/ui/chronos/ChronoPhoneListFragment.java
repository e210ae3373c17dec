/*
 * Lists the phone's stored runs for one mode, chronometer or lap timer, and lets the user open
 * one, delete one or delete all. The runs field is kept index-aligned with the adapter rows: row i
 * shows run i, so clicks and long-clicks map a row position straight to runs.get(position).
 * RunListener callbacks update that list and, when the fragment is added, rebuild or trim the
 * adapter. Runs that arrive before the view exists are kept in runs and shown when onCreateView
 * fills the adapter. Deletions are delegated to the host ChronoActivity; the list itself only
 * shrinks in onRunDeleted and onAllDeleted.
 */
package com.fenriro.b55.ui.chronos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.Run;
import com.fenriro.b55.entities.RunDB;
import com.fenriro.b55.services.DB;
import com.fenriro.b55.ui.adapter.ChronoAdapter;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.interfaces.RunListener;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChronoPhoneListFragment extends Fragment implements RunListener {

	/**
	 * Request codes and result codes are checked separately, so sharing the value 1001 does not
	 * clash. REQUEST_DETAILS tags the details launch, and DETAILS_RESULT_DELETE is the result
	 * checked in onActivityResult.
	 */
	private static final int REQUEST_DETAILS = 1001;
	public static final int DETAILS_RESULT_DELETE = 1001;

	/**
	 * Source of truth for row positions, so it must stay in the same order as chronoAdapter's
	 * items.
	 */
	private final List<Run> runs = new ArrayList<>();

	private ListView listView;
	private Button deleteAllButton;
	private ChronoAdapter chronoAdapter;

	private boolean isLapTimer;
	private boolean isDDMM;
	private boolean isAMPM;

	private TextView emptyView;

	public static ChronoPhoneListFragment newInstance() {
		return new ChronoPhoneListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chrono_phone_list, container, false);

		listView = (ListView) view.findViewById(android.R.id.list);
		emptyView = (TextView) view.findViewById(android.R.id.empty);
		deleteAllButton = (Button) view.findViewById(R.id.chrono_button_deleteall);

		Bundle args = getArguments();
		if (args != null) {
			isLapTimer = args.getBoolean(Constants.EXTRA_CHRONO_IS_LAPTIMER);
			// Explicit format flags in the arguments win. Otherwise they come from the host, which
			// must then be a ChronoActivity.
			if (args.containsKey(Constants.EXTRA_IS_DDMM)) {
				isDDMM = args.getBoolean(Constants.EXTRA_IS_DDMM);
				isAMPM = args.getBoolean(Constants.EXTRA_IS_AMPM);
			} else {
				isDDMM = ((ChronoActivity) getActivity()).isDDMM;
				isAMPM = ((ChronoActivity) getActivity()).isAMPM;
			}
		}

		emptyView.setText(getString(isLapTimer ? R.string.laptimer_list_phone_empty : R.string.chronoadd_list_phone_empty));

		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A confirmed delete-all is handed to ChronoActivity; this fragment's list is
				// emptied only in onAllDeleted.
				final SimpleDialogFragment deleteAllDialog = SimpleDialogFragment.newInstance(getString(R.string.general_deleteall), getString(R.string.chrono_list_phone_deleteall_popup_message));
				deleteAllDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ChronoActivity) getActivity()).deleteAllPhoneRuns();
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
		});

		// Rows start empty and are filled by addAllRunsToAdapter from runs. The keys NAME and DATE
		// bind to the two text views.
		chronoAdapter = new ChronoAdapter(getActivity(),
				new ArrayList<Map<String, String>>(),
				R.layout.listitem_chrono_phone,
				new String[]{"NAME", "DATE"},
				new int[]{R.id.chrono_list_element_textview_name, R.id.chrono_list_element_textview_date});

		listView.setAdapter(chronoAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				Intent detailsIntent = new Intent(getActivity(), ChronoDetailsActivity.class);
				// The details screen finds the run by its start timestamp plus the lap-timer flag.
				// The display flags are passed along, so it need not ask a host for them.
				detailsIntent.putExtra(Constants.EXTRA_RUN_STARTTIMESTAMP, runs.get(position).getStartTimestamp());
				detailsIntent.putExtra(Constants.EXTRA_CHRONO_IS_LAPTIMER, isLapTimer);
				detailsIntent.putExtra(Constants.EXTRA_IS_DDMM, isDDMM);
				detailsIntent.putExtra(Constants.EXTRA_IS_AMPM, isAMPM);
				startActivityForResult(detailsIntent, REQUEST_DETAILS);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final SimpleDialogFragment deleteDialog = SimpleDialogFragment.newInstance(getString(R.string.general_delete), getString(R.string.chrono_list_phone_delete_popup_message));
				deleteDialog.setPositiveButton(getString(R.string.general_yes), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ChronoActivity) getActivity()).deletePhoneRun(runs.get(position));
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
				return true;
			}
		});

		addAllRunsToAdapter();
		handleAllDataLoaded();
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DETAILS) {
			if (resultCode == DETAILS_RESULT_DELETE) {
				// The result carries only the timestamp, so the run is looked up again by
				// timestamp and mode. Its Realm is closed before the deletion is handed to the
				// host.
				long runStartTimestamp = data.getLongExtra(Constants.EXTRA_RUN_STARTTIMESTAMP, 0);
				Realm realm = Realm.getInstance(DB.getRealmConfiguration());
				realm.beginTransaction();
				RunDB realmObject = realm.where(RunDB.class)
						.equalTo("isLapTimer", isLapTimer)
						.equalTo("startTimestamp", runStartTimestamp)
						.findFirst();
				Run run = new Run(realmObject);
				realm.commitTransaction();
				realm.close();
				((ChronoActivity) getActivity()).deletePhoneRun(run);
			}
		}
	}

	/**
	 * Row names come from the position, not from the run: index 0 shows chrono_phone_format filled
	 * with "01", and index 11 shows it filled with "12". Dates show the start timestamp in the
	 * configured day/month order.
	 */
	private void addAllRunsToAdapter() {
		SimpleDateFormat dateFormatter = Utils.prepareDateFormatter(isDDMM);
		for (int i = 0; i < runs.size(); i++) {
			Run currentRun = runs.get(i);
			Map<String, String> element = new HashMap<>();
			element.put("NAME", String.format(getString(R.string.chrono_phone_format), String.format("%02d", i + 1)));
			element.put("DATE", dateFormatter.format(currentRun.getStartTimestamp()));
			chronoAdapter.addItem(element);
		}
	}

	/**
	 * Hiding the delete-all button again is left to handleEmptyScreen.
	 */
	private void handleAllDataLoaded() {
		if (runs.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			deleteAllButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both views are null until onCreateView has run, hence the checks. Nothing changes while any
	 * runs remain.
	 */
	private void handleEmptyScreen() {
		if (runs.size() == 0) {
			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
			}
			if (deleteAllButton != null) {
				deleteAllButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onRunsLoaded(List<Run> runs) {
		this.runs.clear();
		// The adapter is null before the first onCreateView. When the fragment is not added, only
		// runs is updated, and the rows are built later in onCreateView.
		if (chronoAdapter != null) chronoAdapter.clear();
		this.runs.addAll(runs);
		if (isAdded()) {
			addAllRunsToAdapter();
			handleAllDataLoaded();
		}
	}

	@Override
	public void onRunSaved(Run run) {
		runs.add(run);
		// Sorting by Run's natural ordering can move earlier rows. The whole adapter is therefore
		// rebuilt and renumbered rather than one row appended.
		Collections.sort(runs);
		if (isAdded()) {
			chronoAdapter.clear();
			addAllRunsToAdapter();
			handleAllDataLoaded();
		}
	}

	@Override
	public void onRunDeleted(Run run) {
		for (int i = 0; i < runs.size(); i++) {
			// Matches by equals and removes the same index from both the list and the adapter,
			// keeping them aligned. Only the first match is removed.
			if (runs.get(i).equals(run)) {
				runs.remove(i);
				if (chronoAdapter != null) chronoAdapter.remove(i);
				break;
			}
		}
		handleEmptyScreen();
	}

	@Override
	public void onAllDeleted() {
		runs.clear();
		if (chronoAdapter != null) {
			chronoAdapter.clear();
		}
		handleEmptyScreen();
	}
}
