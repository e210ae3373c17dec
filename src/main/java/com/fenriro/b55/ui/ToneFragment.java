package com.fenriro.b55.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriro;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.GeneralSettings;
import com.fenriro.b55.ui.adapter.ToneAdapter;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

/**
 * Fragment for the TONE configuration
 * 
 */
public class ToneFragment extends Fragment {

	private SynchronizeButton synchronizeButton;
	private BluetoothServiceConnection bluetoothServiceConnection;
	private ListView toneListView;
	private MyProgressDialog progressDialog;
	private FrameLayout overlayLayout;

	/**
	 * Guards the synchronize button so that only one write is queued at a time. It is cleared only
	 * when the service broadcasts a successful write or the screen pauses, and it stays false when
	 * requestCommand refuses the command.
	 */
	private boolean isWriting = false;
	/**
	 * Only the first settings broadcast fills the fields and the list. Later broadcasts on the
	 * same action cannot overwrite a tone the user has picked but not yet written.
	 */
	private boolean hasReceivedData = false;

	/**
	 * These hold the last general settings read from the watch. One command carries all of them,
	 * so the write sends them back unchanged with only the tone replaced.
	 */
	private boolean isTiltOn;
	private boolean isPilotMode;
	private boolean isDisplayOn;
	private boolean isNightModeOn;
	private int lightSetting;
	private boolean isHandPark5Min;
	private int selectedTone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tone, container, false);

		progressDialog = new MyProgressDialog(getActivity(), R.string.general_waiting_retrieving, Constants.PROGRESSDIALOG_TIMEOUT);
		progressDialog.show();

		// Initiate bluetooth
		bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), null);

		// Get views
		toneListView = (ListView) v.findViewById(R.id.tone_list_tone);
		synchronizeButton = (SynchronizeButton) v.findViewById(R.id.button_synchronization);
		overlayLayout = (FrameLayout) v.findViewById(R.id.layout_overlay);

		// Populate the tone list
		String[] tones = new String[] { getString(R.string.tone_type_off), getString(R.string.tone_type_push), getString(R.string.tone_type_pushhr), getString(R.string.tone_type_pushth) };
		ToneAdapter toneAdapter = new ToneAdapter(getActivity(), R.layout.listitem_tone, tones);
		toneListView.setAdapter(toneAdapter);
		toneListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		toneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				enableSynchronizeButton(true);
			}
		});

		// Handles actions on the synchronize button
		synchronizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isWriting) {
					// Get the tone
					selectedTone = toneListView.getCheckedItemPosition();

					byte[] writeData = ServiceWriter.getDataForGeneralSettings(isTiltOn, isDisplayOn, isNightModeOn, isHandPark5Min, isPilotMode, lightSetting, selectedTone);
					// A false result is treated as no connection: the user is told and a reconnect
					// is started. isWriting stays false, so the button can be pressed again.
					isWriting = bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriro.FENRIRO_GENERALSETTINGS, writeData));
					if (isWriting) {
						synchronizeButton.startAnimation(overlayLayout);
					}
					else {
						Utils.displayConnectionErrorMessage(getActivity());
						bluetoothServiceConnection.startConnection();
					}
				}
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothService.ACTION_GENERALSETTINGS);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, filter);
		
		getActivity().bindService(new Intent(getActivity(), BluetoothService.class), bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unbindService(bluetoothServiceConnection);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothBroadcastReceiver);
		// A write confirmation that comes while the receiver is off is never seen, so a pending
		// write is not waited for any longer.
		isWriting = false;
		synchronizeButton.stopAnimation(overlayLayout);
	}

	/**
	 * Receiver used to get the messages/broadcasts sent by the bluetoothService
	 */
	private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The same action carries both write acknowledgements and settings reads. A missing
			// extra defaults to false, which means the intent is handled as a read.
			boolean writeSuccess = intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false);

			if (writeSuccess) {
				isWriting = false;
				synchronizeButton.stopAnimation(overlayLayout);
				// The service is given the new tone only after the watch confirms the write.
				bluetoothServiceConnection.getBluetoothService().setTone(selectedTone);
			}
			else {

				GeneralSettings settings = ((GeneralSettings) intent.getSerializableExtra(BluetoothService.EXTRA_GENERALSETTINGS));

				if (settings != null && !hasReceivedData) {
					hasReceivedData = true;

					isTiltOn = settings.getIsTiltOn();
					isDisplayOn = settings.getIsDisplayOn();
					isNightModeOn = settings.getIsNightModeOn();
					isHandPark5Min = settings.getIsHandPark5Min();
					isPilotMode = settings.getIsPilotMode();
					lightSetting = settings.getLightSetting();

					// Set the tone preference
					toneListView.setItemChecked(settings.getTone(), true);

					// The button stays disabled until the user picks a different tone.
					enableSynchronizeButton(false);

					progressDialog.dismiss();
				}
			}
		}
	};

	/**
	 * This method allows to enable/disable the synchronize button
	 * 
	 * @param enabled
	 *            to set to true for enable the Synchronize button, false to disable it
	 */
	private void enableSynchronizeButton(boolean enabled) {
		synchronizeButton.setEnabled(enabled);
	}
}
