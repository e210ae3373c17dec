/*
 * Drives a watch-hand synchronization screen: it shows a waiting dialog, binds to BluetoothService
 * and, once binding completes, asks the watch to enter synchronization mode. Broadcasts from the
 * service then report the target hour or, with a value of -1, that the watch is ready, which
 * dismisses the dialog. Each arrow button sends a single step command on tap and larger repeated
 * steps on hold, and the first change enables the confirm button. Confirming sends the quit
 * command and finishes the activity if the service accepted the write. The three flags below,
 * shared by the listeners and the receiver, gate which of these steps may run.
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
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriro;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.elements.RepeatListener;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

/**
 * Fragment handling synchronization of the watch.
 * This fragment display a dialog when loading to wait the synchronisation to be ready.
 * Then, it display 6 buttons, to move time, and one to confirm the time. It also provide feedback
 * to user to know that his actions are taken into consideration.
 */
public class SynchronizationFragment extends Fragment {

	/**
	 * Both timings are passed to the RepeatListener that handles held arrow buttons.
	 */
	private static final int longPressDelay = 1000;
	private static final int longPressRepeatInterval = 1000;
	private BluetoothServiceConnection bluetoothServiceConnection;
	/**
	 * Set by the first step command and never cleared; a forced confirmation is refused once it is
	 * true.
	 */
	private boolean hasChanged = false;
	/**
	 * Becomes true when a broadcast reports hour -1, after which hour broadcasts are no longer
	 * shown.
	 */
	private boolean isInSynchroMode = false;
	/**
	 * Holds the result of the quit request and is cleared only by a write-complete broadcast, so
	 * repeated confirm taps cannot queue a second quit.
	 */
	private boolean isWriting = false;
	private SynchronizeButton confirmButton;
	private FrameLayout overlayLayout;
	private MyProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_synchronization, container, false);

		// Shown before binding starts and dismissed either when synchronization mode is reported
		// or when the view is destroyed.
		progressDialog = new MyProgressDialog(getActivity(), R.string.general_waiting_synchronization, Constants.PROGRESSDIALOG_SYNCHRO_TIMEOUT);
		progressDialog.show();

		// The handler lets the connection signal binding completion, which is when the enter
		// command can be sent.
		bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), this.bindingCompleteHandler);

		ImageButton buttonSecondLeft = (ImageButton) rootView.findViewById(R.id.synchronization_button_second_left);
		ImageButton buttonSecondRight = (ImageButton) rootView.findViewById(R.id.synchronization_button_second_right);

		ImageButton buttonMinuteLeft = (ImageButton) rootView.findViewById(R.id.synchronization_button_minute_left);
		ImageButton buttonMinuteRight = (ImageButton) rootView.findViewById(R.id.synchronization_button_minute_right);

		ImageButton buttonHourLeft = (ImageButton) rootView.findViewById(R.id.synchronization_button_hour_left);
		ImageButton buttonHourRight = (ImageButton) rootView.findViewById(R.id.synchronization_button_hour_right);

		confirmButton = (SynchronizeButton) rootView.findViewById(R.id.synchronization_button_confirmation);
		overlayLayout = (FrameLayout) rootView.findViewById(R.id.layout_overlay);

		// Simple click listeners
		buttonSecondLeft.setOnClickListener(this.simpleClickListener);
		buttonSecondRight.setOnClickListener(this.simpleClickListener);

		buttonMinuteLeft.setOnClickListener(this.simpleClickListener);
		buttonMinuteRight.setOnClickListener(this.simpleClickListener);

		buttonHourLeft.setOnClickListener(this.simpleClickListener);
		buttonHourRight.setOnClickListener(this.simpleClickListener);

		// Repeat click listeners
		buttonSecondLeft.setOnTouchListener(this.longClickListener);
		buttonSecondRight.setOnTouchListener(this.longClickListener);

		buttonMinuteLeft.setOnTouchListener(this.longClickListener);
		buttonMinuteRight.setOnTouchListener(this.longClickListener);

		buttonHourLeft.setOnTouchListener(this.longClickListener);
		buttonHourRight.setOnTouchListener(this.longClickListener);

		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-forced confirmation is blocked only while a previous quit write is still
				// pending.
				confirmSynchronization(false);
			}
		});

		return rootView;
	}

	@Override
	public void onStart() {
		// Register broadcast receiver
		super.onStart();
		// Both actions go to the same receiver, which tells them apart by their extras rather than
		// by action.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothService.ACTION_SYNCHRONIZATION);
		intentFilter.addAction(BluetoothService.ACTION_GENERALSETTINGS);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.bluetoothBroadcastReceiver,
				intentFilter);

		// Start binding
		Intent bluetoothServiceIntent = new Intent(getActivity(), BluetoothService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running; the binding is
		// released again in onStop.
		getActivity().bindService(bluetoothServiceIntent, this.bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unbindService(this.bluetoothServiceConnection);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.bluetoothBroadcastReceiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The waiting dialog belongs to this view's activity, so it goes with the view.
		this.progressDialog.dismiss();
	}

	/**
	 * Request service to write on watch
	 * 
	 * @param itemToModify
	 *            Item to modify
	 * @param actionToDo
	 *            Action to do
	 */
	private void sendCommand(int itemToModify, int actionToDo) {
		// Only the first command enables the button, so later steps skip the redundant call.
		if (!this.hasChanged) {
			this.hasChanged = true;
			enableConfirmationButton();
		}
		byte[] data = ServiceWriter.getDataForSynchronization(itemToModify, actionToDo);
		// The boolean returned by requestCommand is ignored here, so a failed step gives no
		// feedback.
		this.bluetoothServiceConnection.getBluetoothService().requestCommand(
				new CommandWrite(CharFenriro.FENRIRO_SYNCHRO, data));
	}

	/**
	 * Enable the confirmation button.
	 */
	private void enableConfirmationButton() {
		this.confirmButton.setEnabled(true);
	}

	/**
	 * Confirm the synchronization to the watch. Start animation and finish activity if writing has been correctly
	 * request.
	 */
	public void confirmSynchronization(boolean forced) {
		// Without forcing, only isWriting is checked. With forcing, the quit is sent only if
		// nothing was changed and the watch is already in synchronization mode; for example,
		// forced with hasChanged true is skipped.
		if (!this.isWriting && (!forced || !(this.hasChanged || !this.isInSynchroMode))) {
			// The overlay animation runs until the receiver gets a write-complete broadcast.
			this.confirmButton.startAnimation(this.overlayLayout);
			byte[] data = ServiceWriter.getDataForSynchronizationQuit();
			this.isWriting = this.bluetoothServiceConnection.getBluetoothService().requestCommand(
					new CommandWrite(CharFenriro.FENRIRO_SYNCHRO, data));
			// finish() does not end the method at once, so the synchronization hour is still reset
			// in the service afterwards.
			if (this.isWriting) {
				getActivity().finish();
				// Clear synchronization hour in the service
				this.bluetoothServiceConnection.getBluetoothService().resetSynchroHour();
			} else {
				// isWriting stays false here, so the user can tap confirm again after the
				// connection restarts.
				Utils.displayConnectionErrorMessage(getActivity());
				this.bluetoothServiceConnection.startConnection();
			}
		}
	}

	/**
	 * LongClickListener to handler long click on buttons
	 */
	private final RepeatListener longClickListener = new RepeatListener(longPressDelay, longPressRepeatInterval,
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Defaults for a held press: second motor, forward five steps.
					int itemToModify = Constants.SYNCHRO_MOTOR_SECOND;
					int actionToDo = Constants.SYNCHRO_STEP_FORWARD_5;
					switch (v.getId()) {
					// Each left case sets the backward action and falls through into its right
					// case, which picks the motor; for example, second_left gives second motor,
					// backward five.
					case R.id.synchronization_button_second_left:
						actionToDo = Constants.SYNCHRO_STEP_BACKWARD_5;
					case R.id.synchronization_button_second_right:
						break;
					case R.id.synchronization_button_minute_left:
						actionToDo = Constants.SYNCHRO_STEP_BACKWARD_5;
					case R.id.synchronization_button_minute_right:
						itemToModify = Constants.SYNCHRO_MOTOR_MINUTE;
						break;
					// Hour buttons use single steps even when held, so each needs its own explicit
					// case.
					case R.id.synchronization_button_hour_left:
						actionToDo = Constants.SYNCHRO_STEP_BACKWARD;
						itemToModify = Constants.SYNCHRO_MOTOR_HOUR;
						break;
					case R.id.synchronization_button_hour_right:
						actionToDo = Constants.SYNCHRO_STEP_FORWARD;
						itemToModify = Constants.SYNCHRO_MOTOR_HOUR;
						break;
					// Views other than the six arrows are ignored and send nothing.
					default:
						return;
					}
					// The haptic pulse follows every repeated step, letting the user feel each one
					// while holding.
					sendCommand(itemToModify, actionToDo);
					// Generate a haptic feedback
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
			});

	/**
	 * Normal ClickListener to handler simple click on buttons
	 */
	private final OnClickListener simpleClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Defaults for a tap: second motor, forward one step.
			int itemToModify = Constants.SYNCHRO_MOTOR_SECOND;
			int actionToDo = Constants.SYNCHRO_STEP_FORWARD;
			switch (v.getId()) {
			// Same fall-through pattern as the held-press listener, but with single steps for all
			// three motors.
			case R.id.synchronization_button_second_left:
				actionToDo = Constants.SYNCHRO_STEP_BACKWARD;
			case R.id.synchronization_button_second_right:
				break;
			case R.id.synchronization_button_minute_left:
				actionToDo = Constants.SYNCHRO_STEP_BACKWARD;
			case R.id.synchronization_button_minute_right:
				itemToModify = Constants.SYNCHRO_MOTOR_MINUTE;
				break;
			case R.id.synchronization_button_hour_left:
				actionToDo = Constants.SYNCHRO_STEP_BACKWARD;
			case R.id.synchronization_button_hour_right:
				itemToModify = Constants.SYNCHRO_MOTOR_HOUR;
				break;
			default:
				return;
			}
			sendCommand(itemToModify, actionToDo);
		}
	};

	/**
	 * BroadcastReceiver to handle data from bluetooth service
	 */
	private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A write-complete broadcast clears the pending-write flag and stops the confirm
			// animation.
			if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false)) {
				SynchronizationFragment.this.isWriting = false;
				SynchronizationFragment.this.confirmButton.stopAnimation(SynchronizationFragment.this.overlayLayout);
			} else if (!SynchronizationFragment.this.isInSynchroMode) {
				// The extra defaults to 0 when absent; -1 means the watch is in synchronization
				// mode, and any other value is shown as an hour, for example 7 as "07:00:00".
				int synchroHour = intent.getIntExtra(BluetoothService.EXTRA_SYNCHROHOUR, 0);
				if (synchroHour == -1) {
					SynchronizationFragment.this.isInSynchroMode = true;
					// The dialog is dismissed at most once here, since later broadcasts skip this
					// branch.
					SynchronizationFragment.this.progressDialog.dismiss();
				} else {
					((TextView) getActivity().findViewById(R.id.synchronization_textview_targethour)).setText(String
							.format("%02d", synchroHour) + ":00:00");
				}
			}
		}
	};

	/**
	 * Handler use in callback of ServiceConnection to set wanted synchronization
	 */
	private final Handler bindingCompleteHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// If called, binding is complete, send request to synchronize watch
			byte[] data = ServiceWriter.getDataForSynchronizationEnter();
			// The enter command is sent each time binding completes, and its result is ignored.
			SynchronizationFragment.this.bluetoothServiceConnection.getBluetoothService().requestCommand(
					new CommandWrite(CharFenriro.FENRIRO_SYNCHRO, data));
			// Returning false lets the Handler also run its own handleMessage, which this plain
			// Handler does not override.
			return false;
		}
	});
}
