/*
 * Shows and edits a UTC time of day, reads the device's time over the bluetooth service and writes
 * a new one back. Each resume registers for ACTION_TIME broadcasts and binds the service;
 * bindingCompleteHandler queues a command built by ServiceWriter.triggerTimeNotification, and the
 * first Time broadcast fills utcTime, starts a per-second timer and dismisses the progress dialog.
 * The user then picks a time through the dialog, which the activity applies with updateUtc, or
 * presses Auto for the phone's UTC clock. Synchronize encodes hour, minute and second and queues
 * one write at a time.
 */
package com.fenriro.b55.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriro;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.ui.elements.TimePickerWithSeconds;
import com.fenriro.b55.ui.elements.TimePickerWithSecondsFragment;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for the UTC configuration
 * 
 */
public class UTCFragment extends Fragment {

	private TextView utcTextView;
	private SynchronizeButton synchronizeButton;
	/**
	 * Only hour, minute and second are shown and sent; ticking adds one second at a time, so
	 * 23:59:59 rolls to 00:00:00.
	 */
	private Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	private BluetoothServiceConnection bluetoothServiceConnection;

	private Timer incrementSecondTimer;
	private MyProgressDialog progressDialog;
	private FrameLayout overlayLayout;
	/**
	 * Set from requestCommand's result; cleared by a successful write broadcast or by onPause.
	 */
	private boolean isWriting = false;
	/**
	 * Only the first Time broadcast is applied, so later ones neither overwrite the user's edits
	 * nor restart the timer.
	 */
	private boolean hasReceivedData = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_utc, container, false);

		progressDialog = new MyProgressDialog(getActivity(), R.string.general_waiting_retrieving, Constants.PROGRESSDIALOG_TIMEOUT);
		progressDialog.show();

		// Get views
		utcTextView = (TextView) v.findViewById(R.id.utc_textview_time);
		synchronizeButton = (SynchronizeButton) v.findViewById(R.id.button_synchronization);
		overlayLayout = (FrameLayout) v.findViewById(R.id.layout_overlay);

		// Initiate bluetooth
		bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), bindingCompleteHandler);

		// Add click on the time to open the time picker
		v.findViewById(R.id.utc_textview_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ticking stops while the picker is open and does not resume after a time is
				// picked; only Auto restarts it.
				if (incrementSecondTimer != null) {
					incrementSecondTimer.cancel();
				}

				// Open the time picker
				TimePickerWithSecondsFragment timePickerFragment = new TimePickerWithSecondsFragment();
				Bundle bundle = new Bundle();
				bundle.putInt(Constants.EXTRA_TIME_HOUR, utcTime.get(Calendar.HOUR_OF_DAY));
				bundle.putInt(Constants.EXTRA_TIME_MINUTE, utcTime.get(Calendar.MINUTE));
				bundle.putInt(Constants.EXTRA_TIME_SECOND, utcTime.get(Calendar.SECOND));
				// 24-hour format matches HOUR_OF_DAY, which ranges 0 to 23.
				bundle.putSerializable(Constants.EXTRA_TIME_DISPLAYFORMAT, TimePickerWithSeconds.HourFormat.HOUR_24);
				timePickerFragment.setArguments(bundle);
				timePickerFragment.show(getActivity().getSupportFragmentManager(), "TIMEPICKER");
			}
		});

		// Add click on Auto to use default time
		v.findViewById(R.id.utc_button_auto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh Calendar replaces the edited one, and the timer is rescheduled against
				// its new millisecond.
				utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				startTimeTicking();
				updateUtcDisplay();

				enableSynchronizeButton(true);
			}
		});

		// Handles actions on the synchronize button
		synchronizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isWriting) {
					byte[] writeData = ServiceWriter.getDataForTime(utcTime.get(Calendar.HOUR_OF_DAY), utcTime.get(Calendar.MINUTE), utcTime.get(Calendar.SECOND));
					// When the command is refused, the guard stays false, an error is shown and
					// the connection is restarted.
					isWriting = bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriro.FENRIRO_TIME, writeData));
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
		filter.addAction(BluetoothService.ACTION_TIME);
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
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is not cancelled in onPause, so the clock keeps advancing while the screen is
		// paused and is stopped only here.
		if (incrementSecondTimer != null) {
			incrementSecondTimer.cancel();
		}		
	}

	/**
	 * Starts the perpetual second increment
	 */
	private void startTimeTicking() {
		// Only one timer may run; two would advance utcTime by two seconds per second.
		if (incrementSecondTimer != null) {
			incrementSecondTimer.cancel();
		}

		incrementSecondTimer = new Timer();
		// The first delay aligns ticks with second boundaries: at x.250 s the first tick fires
		// after 750 ms, then every 1000 ms.
		incrementSecondTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// utcTime and the text view are changed only on the UI thread, the same thread as
				// the click handlers and receiver that also replace or set it.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}

						utcTime.add(Calendar.SECOND, 1);
						updateUtcDisplay();
					}
				});
			}
		}, 1000 - utcTime.get(Calendar.MILLISECOND), 1000);
	}

	/**
	 * Function to update the UTC display
	 */
	public void updateUtc(int hour, int minute, int second) {
		// The running timer, if any, keeps ticking from the new value.
		utcTime.set(Calendar.HOUR_OF_DAY, hour);
		utcTime.set(Calendar.MINUTE, minute);
		utcTime.set(Calendar.SECOND, second);

		updateUtcDisplay();
	}

	/**
	 * Update display of the UTC
	 */
	private void updateUtcDisplay() {
		// Null before onCreateView has run.
		if (utcTextView != null) {
			// Each field is zero-padded to two digits, so 9, 5, 3 shows as 09:05:03.
			utcTextView.setText(String.format("%02d", utcTime.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", utcTime.get(Calendar.MINUTE)) + ":" + String.format("%02d", utcTime.get(Calendar.SECOND)));
		}
	}

	/**
	 * Public so UTCActivity can enable it after a time is picked.
	 */
	public void enableSynchronizeButton(boolean enabled) {
		synchronizeButton.setEnabled(enabled);
	}

	/**
	 * Receiver used to get the messages/broadcasts sent by the bluetoothService
	 */
	private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Absent extra reads as false, so a time broadcast without it takes the else branch.
			boolean writeSuccess = intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false);

			if (writeSuccess) {
				isWriting = false;
				synchronizeButton.stopAnimation(overlayLayout);
			}
			else {

				Time time = (Time) intent.getSerializableExtra(BluetoothService.EXTRA_TIME);

				if (time != null && !hasReceivedData) {
					hasReceivedData = true;

					// Update the UTC display
					updateUtc(time.getHour(), time.getMinute(), time.getSecond());
					// The tick delay uses utcTime's millisecond field, which updateUtc leaves as
					// set when the Calendar was created.
					startTimeTicking();

					progressDialog.dismiss();
				}
			}
		}
	};

	/**
	 * Handles messages after binding to the service
	 */
	private final Handler bindingCompleteHandler = new Handler(new Handler.Callback() {
		// Passed to BluetoothServiceConnection, which decides when a message arrives here.
		@Override
		public boolean handleMessage(Message msg) {
			// Get the writing data
			byte[] writeData = ServiceWriter.triggerTimeNotification();

			// Add it to the write queue
			bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriro.FENRIRO_TIME, writeData));

			// Returning false leaves the message unconsumed, so the Handler's own handleMessage
			// also runs.
			return false;
		}
	});
}
