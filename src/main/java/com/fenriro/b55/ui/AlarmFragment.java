/*
 * Edits one alarm, picked by an id from the fragment arguments, and writes it to the device
 * through the bound BluetoothService. onCreateView finds the views, wires the listeners and shows
 * a progress dialog. onResume registers a local broadcast receiver and binds the service, and
 * onPause undoes both. The first ACTION_ALARM broadcast with a matching alarm id fills in the
 * time, days, type and enabled state, while ACTION_TIME only sets the 12/24-hour display. The
 * synchronize button builds an Alarm from the controls, encodes it with ServiceWriter and requests
 * the write; a broadcast with a true EXTRA_WRITED ends the write and passes that Alarm to the
 * service through setAlarm.
 */
package com.fenriro.b55.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriro;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.Alarm;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.ui.elements.TimePickerWithSeconds;
import com.fenriro.b55.ui.elements.TimePickerWithSecondsFragment;
import com.fenriro.b55.ui.elements.TitleBar;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AlarmFragment extends Fragment {
	private TextView alarmTimeTextView;
	private RadioButton vibrateRadioButton, buzzerRadioButton, bothRadioButton, vitobuzRadioButton;
	private CheckBox allDaysCheckBox;
	private SwitchCompat enableSwitchCompat;
    private SynchronizeButton synchronizeButton;
    private FrameLayout overlayLayout;
	private BluetoothServiceConnection bluetoothServiceConnection;
	
	/**
	 * Last hour and minute passed to updateAlarmDisplay; they are shown in the time view, given to
	 * the time picker and written on synchronize.
	 */
	private int hour, minute;
	/**
	 * The Alarm from the last synchronize click, handed to the service once the write is
	 * confirmed.
	 */
	private Alarm alarmWriting;
	private boolean isAMPM = false;
	private int currentAlarmId;
	private MyProgressDialog progressDialog;
	
	/**
	 * Index i is the view "alarm_checkbox_day_i" and bit i of the day mask used by getDaysOfWeek
	 * and updateDaysOfWeekDisplay.
	 */
	private final CheckBox[] alarmDaysCheckboxes = new CheckBox[7];
	private boolean isWriting = false;
	/**
	 * A change to any day or alarm type marks unsaved edits, then makes the switch and the
	 * all-days box match the days.
	 */
	private final CompoundButton.OnCheckedChangeListener generalCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			enableSynchronizeButton(true);
			checkEnableSwitchCompat();
		}
	};
	/**
	 * Attached only after the first alarm broadcast has been applied, so the switch does nothing
	 * extra before the device state is known.
	 */
	private final CompoundButton.OnCheckedChangeListener enableCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			setEnabled(isChecked);
			enableSynchronizeButton(true);
			if (isChecked) {
				int nbCheckedDays = 0;
				for (int i = 0; i < 7; i++) {
					if (alarmDaysCheckboxes[i].isChecked()) {
						nbCheckedDays++;
					}
				}
				// Turning the alarm on with no day checked checks all seven, so an enabled alarm
				// never has an empty day mask.
				if (nbCheckedDays == 0) {
					for (int i = 0; i < 7; i++) {
						alarmDaysCheckboxes[i].setChecked(true);
					}
				}
			}
		}
	};
	/**
	 * Only the first matching alarm broadcast fills the controls, so later broadcasts leave the
	 * user's edits in place.
	 */
	private boolean hasReceivedData = false;
	private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The write confirmation is tested before the action, so it is honoured on either
			// registered action.
			if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false)) {
				isWriting = false;
				synchronizeButton.stopAnimation(overlayLayout);
				if (alarmWriting != null) {
					bluetoothServiceConnection.getBluetoothService().setAlarm(alarmWriting);
				}
			}
			else if (intent.getAction().equals(BluetoothService.ACTION_ALARM)) {
				final Alarm alarm = (Alarm) intent.getSerializableExtra(BluetoothService.EXTRA_ALARM);
				// Broadcasts for other alarm ids are ignored, because several alarms may share the
				// same action.
				if (alarm != null && alarm.getAlarmId() == currentAlarmId && !hasReceivedData) {
					hasReceivedData = true;
					updateAlarmDisplay(alarm.getAlarmHour(), alarm.getAlarmMinute());
					updateDaysOfWeekDisplay(alarm.getAlarmDayOfWeek());
					updateAlarmType(alarm.getAlarmType());
					final boolean enabled = alarm.getAlarmState() == Constants.ALARM_ENABLED;
					// The listener is detached so that setting the device state does not enable
					// synchronize or check every day.
					enableSwitchCompat.setOnCheckedChangeListener(null);
					enableSwitchCompat.setChecked(enabled);
					setEnabled(enabled);
					enableSwitchCompat.setOnCheckedChangeListener(enableCheckListener);
					// The controls now match the device, so there is nothing to synchronize until
					// the user changes something.
					enableSynchronizeButton(false);
					progressDialog.dismiss();
				}
			}
			else if (intent.getAction().equals(BluetoothService.ACTION_TIME)) {
				final Time time = (Time) intent.getSerializableExtra(BluetoothService.EXTRA_TIME);
				if (time != null) {
					// Only affects later formatting by updateAlarmDisplay and the time picker; the
					// time already shown is not reformatted.
					isAMPM = time.getDisplayFormatHour() == Constants.FORMATHOUR_AMPM;
				}
			}
		}

	};
	

	/**
	 * Sets no arguments; onCreateView only wires the views when a Bundle holding
	 * Constants.EXTRA_ALARM_ID has been set.
	 */
	public static AlarmFragment newInstance() {
		return new AlarmFragment();
	}
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm,
                container, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
			currentAlarmId = arguments.getInt(Constants.EXTRA_ALARM_ID);

            // The id is zero-based and the title shows it plus one, so id 0 appears as alarm 1.
            final String titleText = String.format(getString(R.string.alarm_title), currentAlarmId + 1);

            TitleBar titleBar = (TitleBar)view.findViewById(R.id.alarm_titlebar);
            titleBar.setTitle(String.format(getString(R.string.alarm_title_digital), currentAlarmId + 1), titleText);

            // Stays up until the first matching alarm broadcast dismisses it or the timeout
            // expires.
            progressDialog = new MyProgressDialog(getActivity(), R.string.general_waiting_retrieving, Constants.PROGRESSDIALOG_TIMEOUT);
            progressDialog.show();

            // Created here but bound only in onResume and unbound in onPause.
            bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), null);

            enableSwitchCompat = (SwitchCompat)view.findViewById(R.id.alarm_switchcompat_enable);
            alarmTimeTextView = (TextView)view.findViewById(R.id.alarm_textview_time);
            vibrateRadioButton = (RadioButton)view.findViewById(R.id.alarm_button_vibrate);
            buzzerRadioButton = (RadioButton)view.findViewById(R.id.alarm_button_buzzer);
            bothRadioButton = (RadioButton)view.findViewById(R.id.alarm_button_both);
            vitobuzRadioButton = (RadioButton)view.findViewById(R.id.alarm_button_vitobuz);
            synchronizeButton = (SynchronizeButton)view.findViewById(R.id.button_synchronization);
            overlayLayout = (FrameLayout)view.findViewById(R.id.layout_overlay);
            allDaysCheckBox = (CheckBox)view.findViewById(R.id.alarm_radiobutton_alldays);

            for (int i = 0; i < 7; i++) {
                // Each checkbox id is looked up by name; for i = 3 that is "alarm_checkbox_day_3".
                int id = getResources().getIdentifier(
                        "alarm_checkbox_day_" + i,
                        "id", getActivity().getPackageName());
                alarmDaysCheckboxes[i] = (CheckBox)view.findViewById(id);
                alarmDaysCheckboxes[i].setOnCheckedChangeListener(generalCheckListener);
            }

            vibrateRadioButton.setOnCheckedChangeListener(generalCheckListener);
            buzzerRadioButton.setOnCheckedChangeListener(generalCheckListener);
            bothRadioButton.setOnCheckedChangeListener(generalCheckListener);
            vitobuzRadioButton.setOnCheckedChangeListener(generalCheckListener);

            alarmTimeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the current hour and minute in the current 12/24-hour
                    // format, with seconds turned off.
                    final TimePickerWithSecondsFragment timePickerFragment = new TimePickerWithSecondsFragment();
                    final Bundle extras = new Bundle();
                    extras.putInt(Constants.EXTRA_TIME_HOUR, hour);
                    extras.putInt(Constants.EXTRA_TIME_MINUTE, minute);
                    extras.putSerializable(Constants.EXTRA_TIME_DISPLAYFORMAT, isAMPM ? TimePickerWithSeconds.HourFormat.AMPM : TimePickerWithSeconds.HourFormat.HOUR_24);
                    extras.putBoolean(Constants.EXTRA_TIME_HASSECONDS, false);
                    timePickerFragment.setArguments(extras);
                    timePickerFragment.show(getFragmentManager(), "TIMEPICKER");
                }
            });

            allDaysCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If all checkboxes are checked, uncheck them; otherwise check all.
                    int nbCheckedDays = 0;
                    for (int i = 0; i < 7; i++) {
                        if (alarmDaysCheckboxes[i].isChecked()) {
                            nbCheckedDays++;
                        }
                    }
                    // Each setChecked fires generalCheckListener, which then updates the switch
                    // and this box.
                    if (nbCheckedDays == 7) {
                        for (int i = 0; i < 7; i++) {
                            alarmDaysCheckboxes[i].setChecked(false);
                        }
                    }
                    else {
                        for (int i = 0; i < 7; i++) {
                            alarmDaysCheckboxes[i].setChecked(true);
                        }
                    }
                }
            });

            synchronizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This blocks a second write until the EXTRA_WRITED broadcast, or onPause,
                    // clears isWriting.
                    if (!isWriting) {
                        // State is 1 when the switch is on and 0 otherwise; the days come from
                        // getDaysOfWeek.
                        alarmWriting = new Alarm(currentAlarmId, getAlarmType(), enableSwitchCompat.isChecked() ? 1 : 0,
                                hour, minute, getDaysOfWeek());
                        final byte[] alarmData = ServiceWriter.getDataForAlarmWrite(currentAlarmId, alarmWriting.getAlarmType(),
                                alarmWriting.getAlarmState(), alarmWriting.getAlarmHour(), alarmWriting.getAlarmMinute(), alarmWriting.getAlarmDayOfWeek());
                        // requestCommand's result decides the outcome: true starts the animation
                        // and waits for the confirmation, while false shows an error and restarts
                        // the connection.
                        isWriting = bluetoothServiceConnection.getBluetoothService()
                                .requestCommand(new CommandWrite(CharFenriro.FENRIRO_ALARM_COMMAND, alarmData));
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
        }
        return view;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Only these two actions reach the receiver, so the write confirmation has to come on one
		// of them.
		final IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(BluetoothService.ACTION_ALARM);
    	intentFilter.addAction(BluetoothService.ACTION_TIME);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, intentFilter);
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
	 * Formats the time with a calendar and formatter that both use UTC, so no zone offset moves
	 * the hour. For example, 13 and 5 give "13:05" in 24-hour mode and, in an English locale, "PM
	 * 01:05" in 12-hour mode, before Utils.cleanTimeText is applied.
	 */
	public void updateAlarmDisplay(final int hour, final int minute) {
		checkEnableSwitchCompat();
		this.hour = hour;
		this.minute = minute;
		SimpleDateFormat sdf;
		if (isAMPM) {
			sdf = new SimpleDateFormat("a hh:mm", Locale.getDefault());
		}
		else {
			sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		}
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		((TextView) getActivity().findViewById(R.id.alarm_textview_time)).setText(Utils.cleanTimeText(sdf.format(cal.getTime())));
	}

	/**
	 * @return bitmask of the checked days, bit i set for day checkbox i
	 */
	private int getDaysOfWeek() {
		// Packs checked days into bits; days 0 and 2 give 1 + 4 = 5.
		int res = 0;
		for (int i = 0; i < 7; i++) {
			res += (alarmDaysCheckboxes[i].isChecked() ? 1 : 0) << i;
		}
		return res;
	}

	/**
	 * @param daysOfWeek 0b0*******
	 */
	private void updateDaysOfWeekDisplay(final int daysOfWeek) {
		for (int i = 0; i < 7; i++) {
			// The reverse of getDaysOfWeek: 5 checks days 0 and 2, and bits above 6 are ignored.
			alarmDaysCheckboxes[i].setChecked((daysOfWeek & (1<<i)) != 0);
		}
	}

	/**
	 * Checks the buttons in order; vitobuz checked and no button checked both give
	 * BUZZER_NONE_OR_VIBBUZ.
	 */
	private int getAlarmType() {
		if (vibrateRadioButton.isChecked()) {
			return Constants.BUZZER_VIBRATE;
		}
		else if (buzzerRadioButton.isChecked()) {
			return Constants.BUZZER_BUZZER;
		}
		else if (bothRadioButton.isChecked()) {
			return Constants.BUZZER_BOTH;
		}
		return Constants.BUZZER_NONE_OR_VIBBUZ;
	}

	private void updateAlarmType(final int alarmType) {
		// An unknown type leaves the radio buttons as they are.
		switch (alarmType) {
		case Constants.BUZZER_VIBRATE:
			vibrateRadioButton.setChecked(true);
			break;
		case Constants.BUZZER_BUZZER:
			buzzerRadioButton.setChecked(true);
			break;
		case Constants.BUZZER_BOTH:
			bothRadioButton.setChecked(true);
			break;
		case Constants.BUZZER_NONE_OR_VIBBUZ:
			vitobuzRadioButton.setChecked(true);
			break;
		}
	}
	
	
	/**
	 * With 3 days checked, the switch turns on and the all-days box turns off; with none checked,
	 * both turn off.
	 */
	private void checkEnableSwitchCompat() {
		boolean oneChecked = false;
		boolean allChecked = true;
		for (int i = 0; i < 7; i++) {
			if (alarmDaysCheckboxes[i].isChecked()) {
				oneChecked = true;
			}
			else {
				allChecked = false;
			}
		}
		// Once enableCheckListener is attached, this call runs it whenever the state changes.
		enableSwitchCompat.setChecked(oneChecked);
		allDaysCheckBox.setChecked(allChecked);
	}
	
	/**
	 * Only the time view's colours and background change; the days and type stay usable.
	 */
	private void setEnabled(final boolean isEnabled) {
		alarmTimeTextView.setTextColor(ContextCompat.getColorStateList(getActivity(),
				isEnabled ? R.color.spinner_text_selector : R.color.spinner_text_gray_selector));
		alarmTimeTextView.setBackgroundResource(
				isEnabled ? R.drawable.spinner_background_medium : R.drawable.spinner_background_medium_gray);
	}
	
	
	public void enableSynchronizeButton(final boolean synchronizeEnabled) {
        synchronizeButton.setEnabled(synchronizeEnabled);
	}
}
