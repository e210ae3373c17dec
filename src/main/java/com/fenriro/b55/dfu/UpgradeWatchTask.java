/*
 * Runs a firmware update to the watch over Bluetooth as a state machine. doInBackground downloads
 * and parses the firmware file and sends the start command, then polls for a timeout or a final
 * state. Meanwhile a local broadcast receiver, registered in the constructor, advances
 * currentState as write confirmations and result bytes arrive. For each parsed step, an erase
 * command goes first; then, for each of its one or two blocks, a start-block command with address
 * and CRC, then the block's lines. Failed writes and checksum errors go through resendData, which
 * repeats the current step up to a tolerance before aborting.
 */
package com.fenriro.b55.dfu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriroDFU;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.dfu.DFUConstants.DFUTransferStatus;
import com.fenriro.b55.entities.CommandNotification;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.ui.dialogs.ProgressDialogFragment;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.utils.Constants;
import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

import static com.fenriro.b55.dfu.DFUConstants.DFUTransferStatus.*;

public class UpgradeWatchTask extends AsyncTask<String, Float, Boolean> {

	private final BluetoothServiceConnection bsc;
	/**
	 * Volatile because the receiver callbacks write it while the polling loop reads it on the
	 * background thread; only sends refresh it, never incoming results.
	 */
	private volatile long lastActivityTimestamp;
	/**
	 * Counts retries since the last reset; it is reset when a new block pair starts, on cancel and
	 * on finish.
	 */
	private int errorCpt;

	/**
	 * Written from the receiver and read by the polling loop, which only watches for FINISHED and
	 * ABORTED.
	 */
	private volatile DFUConstants.DFUTransferStatus currentState = DFUTransferStatus.IDLE;
	private FileParser fileParser;
	private DFUBlocks currentDFUBlocks;
	private final AppCompatActivity activity;
	private final ProgressDialogFragment progressDialogFragment;

	private boolean isConnected = true;

	/**
	 * The start and erase steps each expect two events, a command-write confirmation and a result,
	 * in either order; each flag toggles per event so the state moves on only at the second one.
	 */
	boolean hasReceivedStartAck = false; // Boolean pour la gestion d'une double raceCondition
	boolean hasReceivedEraseAck = false; // Boolean pour la gestion d'une double raceCondition

  /**
   * Drives the whole transfer: command-write outcomes, line-write outcomes, device result bytes
   * and connection changes all arrive here.
   */
  private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A confirmed command write advances the state, while a failed one goes to resendData.
			if (intent.getAction().equals(BluetoothService.ACTION_DFU_COMMAND)) {
				if (intent.hasExtra(BluetoothService.EXTRA_WRITED)) {
					if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false)) {
						switch (currentState) {
							case SEND_START_COMMAND:
								//double ACK a cause de la raceCondition empêchée dans le service
								if(hasReceivedStartAck) Timber.e("DFU:CONCURRENCY HAS HAPPENDED AT START");
								// Confirmation first gives WAITING_FOR_ACK_START_COMMAND with the
								// flag true, and the result then finishes the step; result first
								// leaves SEND_START_COMMAND with the flag true, and this
								// confirmation finishes it. Both orders end in
								// WAITING_RX_PASSWORD_COMPLETE with the flag false.
								currentState = hasReceivedStartAck ? DFUTransferStatus.WAITING_RX_PASSWORD_COMPLETE : WAITING_FOR_ACK_START_COMMAND ;
								hasReceivedStartAck = !hasReceivedStartAck;
								break;
							case SEND_ERASE_SEGMENT:
								//double ACK a cause de la raceCondition empêchée dans le service
								if(hasReceivedEraseAck){
									// erase is done, start writing the first segment, using the two-segment strategy this is the first line
									Timber.e("DFU:CONCURRENCY HAS HAPPENDED AT ERASE");
									currentState = WAITING_ACK_1ST_SEGMENT_WRITE_CONF_CRC;
									sendStartBlock(DFUBlocks.FIRST_BLOCK);
									hasReceivedEraseAck = false;
								}else{
									currentState = WAITING_ACK_1ST_SEGMENT_START;
									hasReceivedEraseAck = true;
								}
								break;
							// The start-block command was written, so the block's lines can
							// follow.
							case WAITING_ACK_1ST_SEGMENT_WRITE_CONF_CRC:
								// Block Write Start Acked => Write block data
								currentState = WAITING_ACK_1ST_SEGMENT;
								sendBlockData(DFUBlocks.FIRST_BLOCK);
								break;
							case WAITING_ACK_2ND_SEGMENT_WRITE_CONF_CRC:
								// Block Write Start Acked => Write block data
								currentState = WAITING_ACK_2ND_SEGMENT;
								sendBlockData(DFUBlocks.SECOND_BLOCK);
								break;
							// Only a confirmed stop in SEND_STOP_BSL finishes the transfer;
							// terminateTransfer blocks the delivering thread for three seconds.
							case SEND_STOP_BSL:
								terminateTransfer();
								break;
							default:
								break;
						}
					} else {
						resendData();
					}
				}
			} else if (intent.getAction().equals(BluetoothService.ACTION_DFU_TX)) {
				if (intent.hasExtra(BluetoothService.EXTRA_WRITED)) {
					if (!intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false)) {
						resendData();
					}
				}
			} else if (intent.getAction().equals(BluetoothService.ACTION_DFU_RESULT)) {
				// 0xFF is used when the extra is absent and is only compared against the
				// DFUConstants statuses.
				byte status = intent.getByteExtra(BluetoothService.EXTRA_DFU_RESULT, (byte) 0xFF);
				switch (currentState) {
					case SEND_START_COMMAND://double ACK a cause de la raceCondition empêchée dans le service
					case WAITING_FOR_ACK_START_COMMAND:
						if(hasReceivedStartAck){
							currentState = WAITING_RX_PASSWORD_COMPLETE;
						}
						hasReceivedStartAck = !hasReceivedStartAck;
						break;
					case SEND_ERASE_SEGMENT://double ACK a cause de la raceCondition empêchée dans le service
					case WAITING_ACK_1ST_SEGMENT_START:
						if(hasReceivedEraseAck){
							// erase is done, start writing the first segment, using the two-segment strategy this is the first line
							currentState = WAITING_ACK_1ST_SEGMENT_WRITE_CONF_CRC;
							sendStartBlock(DFUBlocks.FIRST_BLOCK);
						}
						hasReceivedEraseAck = !hasReceivedEraseAck;
						break;
					// The device acked the first block: a step holding a single block ends the
					// file; otherwise the second block starts.
					case WAITING_ACK_1ST_SEGMENT:
						if (status == DFUConstants.BSL_ACK) {
							// Check if second segment available
							if (currentDFUBlocks.size() == 1) {
								// End of data
								currentState = SEND_STOP_BSL;
								sendStopCommand();
							} else {
								// first segment written, start writing the second segment
								currentState = WAITING_ACK_2ND_SEGMENT_WRITE_CONF_CRC;
								sendStartBlock(DFUBlocks.SECOND_BLOCK);
							}
						} else if (status == DFUConstants.BSL_CHECKSUM_INCORRECT) {
							resendData();
						}
						break;
					case WAITING_ACK_2ND_SEGMENT:
						if (status == DFUConstants.BSL_ACK) {
							// After the second block the next pair is erased and written, with
							// errorCpt reset so the tolerance applies per pair.
							if (fileParser.hasNextBlock()) {
								if (!isConnected){
									Timber.e("PACKET SENDED WITH WATCH NOT CONNECTED, SHOULDN'T BE POSSIBLE");
									// The state is left unchanged, so the transfer waits for
									// restartAfterDisconnection or the inactivity timeout.
									return;
								}

								// Send next block
								currentDFUBlocks = fileParser.nextBlocks();
								updateProgress();
								currentState = SEND_ERASE_SEGMENT;
								errorCpt = 0;
								sendEraseCommand();
							} else {
								currentState = SEND_STOP_BSL;
								sendStopCommand();
							}
						} else if (status == DFUConstants.BSL_CHECKSUM_INCORRECT) {
							resendData();
						}
						break;
					case WAITING_RX_PASSWORD_COMPLETE:
						// Either status lets erasing begin; any other value leaves the state
						// waiting.
						if (status == DFUConstants.BSL_ACK || status == DFUConstants.BSL_CONN_PARAM_UPDATE_REQUEST_COMPLETE) {
							currentState = SEND_ERASE_SEGMENT;
							sendEraseCommand();
						}
						break;
					default:
						break;
				}
			} else if (intent.getAction().equals(BluetoothService.ACTION_CONNECTIONSTATE)) {
				// Only a change from disconnected to connected restarts the transfer; repeated
				// connected broadcasts do nothing.
				boolean connected = isConnected;
				isConnected = intent.getBooleanExtra(BluetoothService.EXTRA_STATUSCONNECTED, false);
				if (!connected && isConnected) {
					restartAfterDisconnection();
				}
			}
		}
	};

	public UpgradeWatchTask(AppCompatActivity activity, ProgressDialogFragment progressDialogFragment, BluetoothServiceConnection bsc) {
		this.activity = activity;
		this.progressDialogFragment = progressDialogFragment;
		this.bsc = bsc;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothService.ACTION_CONNECTIONSTATE);
		intentFilter.addAction(BluetoothService.ACTION_DFU_COMMAND);
		intentFilter.addAction(BluetoothService.ACTION_DFU_TX);
		intentFilter.addAction(BluetoothService.ACTION_DFU_RESULT);
		// The receiver stays registered until onPostExecute unregisters it.
		LocalBroadcastManager.getInstance(activity).registerReceiver(bluetoothBroadcastReceiver, intentFilter);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		currentState = DFUTransferStatus.IDLE;
		// register notifications
		bsc.getBluetoothService().requestCommand(new CommandNotification(CharFenriroDFU.FENRIRO_DFUOTA_RESULT, true));

		// download and parse firmware file
		StringBuffer fileResult = new FileDownloader().downloadFile(params[0]);
		// A failed download returns false without any command besides the notification request,
		// and onPostExecute shows the failure dialog.
		if (fileResult == null) {
			return false;
		}
		lastActivityTimestamp = System.currentTimeMillis();
		fileParser = new FileParser(fileResult);
		if (fileParser.hasNextBlock()) {
			currentDFUBlocks = fileParser.nextBlocks();
			currentState = SEND_START_COMMAND;
			sendStartCommand();
		} else {
			return false;
		}

		// Wait until the transfer finishes or aborts
		while (true) {
			try {
				// Two-second polling means an abort may be noticed up to two seconds after the
				// inactivity limit passes.
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				Crashlytics.logException(e);
			}

			// Check if timed out
			if ((System.currentTimeMillis() - lastActivityTimestamp) > DFUConstants.MAX_INACTIVITY_TIME_TO_CANCEL) {
				Timber.e("CURRENT_STATE:" + currentState.ordinal());
				Timber.e("ERROR_CPT:" + errorCpt);
				Timber.e("PROGRESSION:" + fileParser.getProgression());
				Timber.e("TOTAL_SIZE:" + fileParser.getTotalSize());
				// The address bytes are turned into text with the platform default charset.
				Timber.e("CURRENT_ADDRESS:" + new String(currentDFUBlocks.getBlock(DFUBlocks.FIRST_BLOCK).getAddress()));
				Timber.e("DEVICE_MAC_ADDRESS:" + activity.getSharedPreferences(Constants.PREFS_FENRIRO, Context.MODE_PRIVATE).getString(Constants.PREFS_LAST_CONNECTED_DEVICE, null));
				Crashlytics.logException(new Exception("DFU FAIL"));
				sendStopCommand();
				currentState = ABORTED;
			}

			// FINISHED comes only from terminateTransfer; ABORTED comes from cancelTransfer or the
			// timeout above.
			if (currentState == FINISHED) {
				Crashlytics.logException(new Exception("DFU SUCCESS"));
				return true;
			} else if (currentState == ABORTED) {
				return false;
			}

		}

	}

	@Override
	protected void onProgressUpdate(Float... progress) {
		progressDialogFragment.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The dismissal is posted to the looper of the current thread rather than run inline.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (progressDialogFragment != null) progressDialogFragment.dismiss();
			}
		});
		// Turns off the result notification that doInBackground turned on.
		bsc.getBluetoothService().requestCommand(new CommandNotification(CharFenriroDFU.FENRIRO_DFUOTA_RESULT, false));
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(bluetoothBroadcastReceiver);
		final SimpleDialogFragment dfuDialog = SimpleDialogFragment.newInstance(activity.getString(success ? R.string.dfu_update_result_success_title : R.string.dfu_update_result_failure_title), activity.getString(success ? R.string.dfu_update_result_success_message : R.string.dfu_update_result_failure_message));
		dfuDialog.setPositiveButton(activity.getString(R.string.general_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dfuDialog.dismiss();
			}
		});
		dfuDialog.show(activity.getSupportFragmentManager(), null);
	}

	/* ***************************************************************************
	 * Internal methods
	 */

	private void sendControlCommand(byte[] value) {
		// Each command write refreshes the inactivity timer checked by the polling loop.
		bsc.getBluetoothService().requestCommand(new CommandWrite(CharFenriroDFU.FENRIRO_DFUOTA_COMMAND, value));
		lastActivityTimestamp = System.currentTimeMillis();
	}

	private void sendStartCommand() {
		byte[] value = ServiceWriter.getDataForDFUCommand(DFUConstants.COMMAND_START, null, null);
		sendControlCommand(value);
	}

	private void sendStopCommand() {
		byte[] value = ServiceWriter.getDataForDFUCommand(DFUConstants.COMMAND_STOP, null, null);
		sendControlCommand(value);
	}

	private void sendEraseCommand() {
		// Erase covers the whole step, using the first block's address and CRC address.
		byte[] value = ServiceWriter.getDataForDFUCommand(DFUConstants.COMMAND_ERASE_SEGMENT, currentDFUBlocks.getBlock(DFUBlocks.FIRST_BLOCK).getAddress(), currentDFUBlocks.getBlock(DFUBlocks.FIRST_BLOCK).getCrcAddress());
		sendControlCommand(value);
	}

	private void sendStartBlock(int blockIndice) {
		byte[] value = ServiceWriter.getDataForDFUCommand(DFUConstants.COMMAND_WRITE_RX_DATA, currentDFUBlocks.getBlock(blockIndice).getAddress(), currentDFUBlocks.getBlock(blockIndice).getCrcBlock());
		sendControlCommand(value);
	}

	private void sendBlockData(int blockIndice) {
		// Lines are queued as separate TX writes; the timer is refreshed only after the full loop,
		// and a disconnection stops the block early.
		for (int i = 0; i < DFUConstants.BLOCK_SIZE; i++) {

			if (!isConnected){
				Timber.e("STOP SENDING CURRENT BLOCK AS THE WATCH IS DISCONNECTED");
				return;
			}

			byte[] data = currentDFUBlocks.getBlock(blockIndice).getLine(i);
			bsc.getBluetoothService().requestCommand(new CommandWrite(CharFenriroDFU.FENRIRO_DFUOTA_TX, data));
		}
		lastActivityTimestamp = System.currentTimeMillis();
	}

	private void resendData() {

		// Errors while disconnected are not counted; restartAfterDisconnection resumes once the
		// link returns.
		if (!isConnected) {
			Timber.e("NOT CONNECTED");
			return;
		}

		errorCpt++;

		// With a tolerance of 3, the first three errors retry and the fourth aborts.
		if (errorCpt <= DFUConstants.ERROR_TOLERANCE) {
			Timber.e("Transmission error: will restart transmission...");

			switch (currentState) {
				case SEND_START_COMMAND:
					currentState = SEND_START_COMMAND;
					sendStartCommand();
					break;
				case SEND_ERASE_SEGMENT:
					currentState = SEND_ERASE_SEGMENT;
					sendEraseCommand();
					break;
				case WAITING_ACK_1ST_SEGMENT_WRITE_CONF_CRC:
					currentState = DFUTransferStatus.WAITING_ACK_1ST_SEGMENT_WRITE_CONF_CRC;
					sendStartBlock(DFUBlocks.FIRST_BLOCK);
					break;
				case WAITING_ACK_2ND_SEGMENT_WRITE_CONF_CRC:
					currentState = WAITING_ACK_2ND_SEGMENT_WRITE_CONF_CRC;
					sendStartBlock(DFUBlocks.SECOND_BLOCK);
					break;
				case SEND_STOP_BSL:
					currentState = SEND_STOP_BSL;
					sendStopCommand();
					break;
				// A data-write error reruns the erase, and since a finished erase leads back to
				// the first block, both blocks of the pair are rewritten.
				case WAITING_ACK_1ST_SEGMENT:
				case WAITING_ACK_2ND_SEGMENT:
					currentState = SEND_ERASE_SEGMENT;
					sendEraseCommand();
					break;
				// Waiting states such as WAITING_FOR_ACK_START_COMMAND still count the error but
				// resend nothing.
				default:
					break;
			}
		} else {
			Timber.e("****************************************************");
			Timber.e("*** MAX ERROR TOLERANCE REACHED => ABORT THE DFU ***");
			Timber.e("****************************************************");
			cancelTransfer();
		}
	}

	private void restartAfterDisconnection() {
			Timber.e("RESTART BLOCK ERASING/WRITING AFTER DISCONNECTION");
			// Notifications are enabled again after reconnecting, and the current block pair is
			// kept, so the pair in progress is erased and written again.
			bsc.getBluetoothService().requestCommand(new CommandNotification(CharFenriroDFU.FENRIRO_DFUOTA_RESULT, true));
			hasReceivedEraseAck = false;
		 	currentState = SEND_START_COMMAND;
			sendStartCommand();
	}

	private void updateProgress() {
		// Converting to Float first avoids integer division; a progression of 512 out of a total
		// of 2048 gives 25.0.
		final Float progress = new Float(fileParser.getProgression()) / fileParser.getTotalSize() * 100;
		this.publishProgress(progress);
	}

	private void cancelTransfer() {
		errorCpt = 0;
		currentState = ABORTED;
		// ABORTED is set before the stop goes out, so its confirmation falls to the default case
		// and never reaches terminateTransfer.
		sendStopCommand();
	}

	private void terminateTransfer() {
		// Wait a few seconds before marking the transfer as finished
		try {
			// The state stays SEND_STOP_BSL until this pause ends, so the polling loop returns
			// only afterwards.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			Crashlytics.logException(e);
		}

		errorCpt = 0;
		currentState = FINISHED;
	}
}
