/*
 * Reads a timer's duration and alarm type from the device through BluetoothService and lets the
 * user edit and write them back. onCreateView shows a waiting dialog and builds the service
 * connection. onStart then registers the broadcast receiver and binds the service, after which
 * bindingCompleteHandler enables notifications and requests a read. An ACTION_TIMER broadcast
 * fills the label and radio buttons, disables synchronize and closes the dialog. Edits come from
 * the picker via TimerActivity.onTimeSet or from the radio buttons, and both enable synchronize.
 * Its click sends a write, and isWriting blocks further writes.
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
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriro;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.CommandNotification;
import com.fenriro.b55.entities.CommandRead;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.Timer;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.ui.elements.TimePickerWithSeconds;
import com.fenriro.b55.ui.elements.TimePickerWithSecondsFragment;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

public class TimerFragment extends Fragment
{
    /**
     * Created in onCreateView and bound in onStart. Every command goes through
     * getBluetoothService() on it.
     */
    private BluetoothServiceConnection bluetoothServiceConnection;
    private boolean isWriting = false;
    /**
     * Dismissed when a timer arrives or in onDestroyView.
     */
    private MyProgressDialog progressDialog;

    private RadioButton vibrateRadioButton;
    private RadioButton buzzerRadioButton;
    private SynchronizeButton synchronizeButton;
    private FrameLayout overlayLayout;

    /**
     * Timer value last read or picked; it stays 00:00:00 until one arrives. It feeds both the
     * picker's start values and the write payload.
     */
    private int hour;
    private int minute;
    private int second;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_timer, container, false);

        // Show progress
        progressDialog = new MyProgressDialog(getActivity(), R.string.general_waiting_retrieving, Constants.PROGRESSDIALOG_TIMEOUT);
        progressDialog.show();

        // The handler passed in sends the notification and read commands when it receives a
        // message.
        bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), bindingCompleteHandler);

        // Layout
        vibrateRadioButton = (RadioButton)rootView.findViewById(R.id.timer_button_vibrate);
        buzzerRadioButton = (RadioButton)rootView.findViewById(R.id.timer_button_buzzer);
        RadioButton bothRadioButton = (RadioButton)rootView.findViewById(R.id.timer_button_both);
        synchronizeButton = (SynchronizeButton)rootView.findViewById(R.id.button_synchronization);
        overlayLayout = (FrameLayout)rootView.findViewById(R.id.layout_overlay);

        // Any check change enables synchronize, including changes the receiver makes when a timer
        // is read.
        vibrateRadioButton.setOnCheckedChangeListener(buzzerCheckListener);
        buzzerRadioButton.setOnCheckedChangeListener(buzzerCheckListener);
        bothRadioButton.setOnCheckedChangeListener(buzzerCheckListener);

        rootView.findViewById(R.id.timer_textview_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerWithSecondsFragment newFragment = new TimePickerWithSecondsFragment();
                Bundle args = new Bundle();
                args.putInt(Constants.EXTRA_TIME_HOUR, hour);
                args.putInt(Constants.EXTRA_TIME_MINUTE, minute);
                args.putInt(Constants.EXTRA_TIME_SECOND, second);
                args.putSerializable(Constants.EXTRA_TIME_DISPLAYFORMAT, TimePickerWithSeconds.HourFormat.HOUR_99);
                newFragment.setArguments(args);
                // The picked time comes back through TimerActivity, which implements the picker's
                // listener and calls updateTimer and enableSynchronizeButton.
                newFragment.show(getActivity().getSupportFragmentManager(), "TIMEPICKER");
            }
        });

        synchronizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This blocks a second write while one is pending. isWriting is cleared only by
                // the EXTRA_WRITED broadcast or onStop.
                if (!isWriting)
                {
                    // Alarm type: 0 = vibrate, 1 = buzzer, 2 = both
                    int alarmType = vibrateRadioButton.isChecked() ? Constants.BUZZER_VIBRATE : buzzerRadioButton.isChecked() ? Constants.BUZZER_BUZZER : Constants.BUZZER_BOTH;
                    byte[] data = ServiceWriter.getDataForTimer(hour, minute, second, alarmType);
                    // requestCommand's result sets the state: true starts waiting for the write
                    // broadcast, false means the command was not accepted.
                    isWriting = bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_TIMER, data));
                    if (isWriting)
                    {
                        synchronizeButton.startAnimation(overlayLayout);
                    }
                    else
                    {
                        Utils.displayConnectionErrorMessage(getActivity());
                        // After the error is shown, the connection is restarted so a later tap can
                        // succeed.
                        bluetoothServiceConnection.startConnection();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Register BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.ACTION_TIMER);
        filter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        // Registered in onStart and removed in onStop, so broadcasts reach this fragment only
        // while it is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, filter);

        // Register Bluetooth Service
        getActivity().bindService(new Intent(getActivity(), BluetoothService.class), bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // UnRegister Service
        getActivity().unbindService(bluetoothServiceConnection);

        // Unregister BroadcastReceiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothBroadcastReceiver);
        // A write confirmation that comes while the receiver is off is never seen, so a pending
        // write is not waited for any longer.
        isWriting = false;
        synchronizeButton.stopAnimation(overlayLayout);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The waiting dialog belongs to this view's activity, so it goes with the view.
        progressDialog.dismiss();
    }

    /**
     * Stores the values used by the picker and the write, then shows them zero-padded; for example
     * 1, 5, 9 shows as 01:05:09. The label is looked up through the activity, so the view must be
     * attached.
     */
    public void updateTimer(int hour, int minute, int second)
    {
        this.hour = hour;
        this.minute = minute;
        this.second = second;

        TextView label = (TextView)getActivity().findViewById(R.id.timer_textview_timer);
        label.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second));
    }

    public void enableSynchronizeButton(boolean enable)
    {
        synchronizeButton.setEnabled(enable);
    }

    private final CompoundButton.OnCheckedChangeListener buzzerCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            enableSynchronizeButton(true);
        }
    };

    /**
     * The notification request is sent before the read. Returning false lets the Handler's own
     * handleMessage run after this callback.
     */
    private final Handler bindingCompleteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Enable notifications
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriro.FENRIRO_GSS_NOTIFY, true));

            // Read timer
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandRead(CharFenriroExtended.FENRIRO_TIMER));

            return false;
        }
    });

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The write-confirmation extra is checked before the action, so any broadcast carrying
            // it counts as a confirmation, whatever its action.
            if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false))
            {
                isWriting = false;
                synchronizeButton.stopAnimation(overlayLayout);

                // Reset timer
                bluetoothServiceConnection.getBluetoothService().resetTimer();
            }
            else if (intent.getAction().equals(BluetoothService.ACTION_TIMER))
            {
                // A missing timer is ignored, and the waiting dialog stays shown.
                Timer timer = (Timer)intent.getSerializableExtra(BluetoothService.EXTRA_TIMER);
                if (timer != null)
                {
                    updateTimer(timer.getHour(), timer.getMinute(), timer.getSecond());

                    // Alarm type
                    switch (timer.getAlarmType())
                    {
                        case Constants.BUZZER_BOTH:
                            RadioButton buttonBoth = (RadioButton) getActivity().findViewById(R.id.timer_button_both);
                            buttonBoth.setChecked(true);
                            break;
                        case Constants.BUZZER_VIBRATE:
                            RadioButton buttonVibrate = (RadioButton) getActivity().findViewById(R.id.timer_button_vibrate);
                            buttonVibrate.setChecked(true);
                            break;
                        case Constants.BUZZER_BUZZER:
                            RadioButton buttonBuzzer = (RadioButton) getActivity().findViewById(R.id.timer_button_buzzer);
                            buttonBuzzer.setChecked(true);
                            break;
                    }


                    // Reset timer
                    bluetoothServiceConnection.getBluetoothService().resetTimer();

                    // Disable synchronize button
                    enableSynchronizeButton(false);

                    progressDialog.dismiss();
                }
            }
            else if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU))
            {
                ActiveMenu activeMenu = (ActiveMenu)intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);
                // When the device reports the timer as active, the dashboard opens.
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing dashboard
                // instance.
                if (activeMenu.isTimerActive())
                {
                    // Navigate back to dashboard
                    Intent dashboardIntent = new Intent(getActivity(), DashboardActivity.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(dashboardIntent);
                }
            }
        }
    };
}
