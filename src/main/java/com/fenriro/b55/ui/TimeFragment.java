/*
 * Shows two clocks that format one shared UTC instant, each with its own zone or manual offset,
 * plus a date line, and writes the chosen offsets, date format, week setting and 12/24-hour format
 * to the watch. In onCreateView the views, listeners, progress dialog and service connection are
 * built. onResume then registers the receiver and binds the service, and the handler given to the
 * connection asks the watch for its time. The first Time broadcast loads the watch's instant and
 * settings into the fields and starts the one-second ticking. The zone picker, the manual offset
 * dialog and the format radio buttons change the fields and enable the sync button, whose click
 * sends a write that the EXTRA_WRITED broadcast confirms.
 */
package com.fenriro.b55.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriro;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.elements.CustomOnShowListener;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;
import com.shawnlin.numberpicker.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TimeFragment extends Fragment {

    /**
     * Request codes given to startActivityForResult, so that onActivityResult can tell whether the
     * picked zone belongs to time 1 or time 2.
     */
    private static final int ACTIVITY_TIME_1 = 1001;
    private static final int ACTIVITY_TIME_2 = 1002;

    private BluetoothServiceConnection bluetoothServiceConnection;

    private TextView              time1TextView;
    private TextView              time2TextView;
    private TextView              timezone1TextView;
    private TextView              timezone2TextView;
    /**
     * Date format code read from the watch and sent back unchanged on sync. FORMATDATE_DDMM
     * selects the dd.MM.yyyy pattern and any other value selects yyyy.MM.dd.
     */
    private int                   displayFormatDate;
    private TextView              dateTextView;
    private RadioButton           formatAMPMRadioButton;
    private SynchronizeButton     synchronizeButton;
    private FrameLayout           overlayLayout;
    private SharedPreferences     sharedPreferences;
    private MyProgressDialog      progressDialog;
    /**
     * The single instant both clocks show. It holds the phone's current time until the first Time
     * broadcast replaces it with the watch's time. After that the ticking timer advances it by one
     * second each second.
     */
    private Calendar              utcCalendar                         = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * True from an accepted sync request until its write confirmation arrives or onPause runs.
     * While it is true, sync clicks are ignored.
     */
    private boolean               isWriting                           = false;
    private Timer                 incrementSecondTimer;
    /**
     * Week setting read from the watch. Nothing on this screen edits it, and it is passed back
     * unchanged in the write.
     */
    private int                   weekSetting;
    /**
     * Either a zone ID returned by the picker, the automatic marker string or the manual marker
     * string. Both start from the values saved in preferences, with the manual marker as the
     * default.
     */
    private String                time1TimezoneID;
    private String                time2TimezoneID;
    /**
     * Sends the time trigger on the FENRIRO_TIME characteristic, and the watch's answer comes back
     * as an ACTION_TIME broadcast to bluetoothBroadcastReceiver. Returning false lets the
     * Handler's own handleMessage run after this callback.
     */
    private final Handler         bindingCompleteHandler              = new Handler(new Handler.Callback() {
                                                                          // Handler in charge of retrieving the watch's time

                                                                          public boolean handleMessage(Message msg) {
                                                                              byte[] triggerData = ServiceWriter.triggerTimeNotification();
                                                                              bluetoothServiceConnection.getBluetoothService()
                                                                                                        .requestCommand(new CommandWrite(CharFenriro.FENRIRO_TIME, triggerData));
                                                                              return false;
                                                                          }
                                                                      });
    /**
     * Both format radio buttons share this listener, so one switch fires it twice: once for the
     * button being checked and once for the one being unchecked. A programmatic check from the
     * receiver fires it too.
     */
    private final CompoundButton.OnCheckedChangeListener timeFormatCheckListener        = new CompoundButton.OnCheckedChangeListener() { // Refreshes the display and enables the synchronisation button if the user changes the time format

                                                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                                                updateDisplay();
                                                                                                enableSynchronizeButton(true);
                                                                                            }
                                                                                        };
    /**
     * Offsets of each clock from UTC. Offsets set in the manual dialog have an hour from -12 to 14
     * and a minute of 0, 15, 30 or 45. Offsets from the zone picker are derived through Utils.
     */
    private int                   time1HourOffset;
    private int                   time1MinuteOffset;
    private int                   time2HourOffset;
    private int                   time2MinuteOffset;
    /**
     * Guards against later Time broadcasts, so that only the first one fills the fields and a
     * later one cannot overwrite edits made after loading.
     */
    private boolean               hasReceivedData                     = false;
    private final BroadcastReceiver bluetoothBroadcastReceiver        = new BroadcastReceiver() {
                                                                          // Handler in charge of retrieving the watch's time

                                                                          @Override
                                                                          public void onReceive(Context context, Intent intent) {

                                                                              // EXTRA_WRITED defaults to false, so any ACTION_TIME
                                                                              // broadcast without it is handled as a time
                                                                              // notification.
                                                                              if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false)) { // Time set successful
                                                                                  // A confirmation that arrives when no sync is
                                                                                  // pending is ignored, for example one that arrives
                                                                                  // after onPause has cleared the flag.
                                                                                  if (isWriting) {
                                                                                      synchronizeButton.stopAnimation(overlayLayout);
                                                                                      isWriting = false;
                                                                                      // The service is given the offsets only after the
                                                                                      // watch has confirmed the write.
                                                                                      bluetoothServiceConnection.getBluetoothService()
                                                                                                                .setTime(time1HourOffset, time1MinuteOffset, time2HourOffset, time2MinuteOffset);
                                                                                  }
                                                                              }
                                                                              else { // Time received
                                                                                  // The extra may be absent, so the null check below
                                                                                  // is needed before the time is read.
                                                                                  Time time = (Time) intent.getSerializableExtra(BluetoothService.EXTRA_TIME);

                                                                                  if (time != null && !hasReceivedData) {
                                                                                      hasReceivedData = true;
                                                                                      Calendar rtcCalendar = Utils.getCalendarForWatchTime(time);
                                                                                      time1HourOffset = time.getTime1HourOffset();
                                                                                      time1MinuteOffset = time.getTime1MinuteOffset();
                                                                                      time2HourOffset = time.getTime2HourOffset();
                                                                                      time2MinuteOffset = time.getTime2MinuteOffset();

                                                                                      // A fresh UTC calendar is set to the watch's
                                                                                      // instant, replacing the phone-based time that was
                                                                                      // shown until now.
                                                                                      utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                                                                      utcCalendar.setTime(rtcCalendar.getTime());

                                                                                      displayFormatDate = time.getDisplayFormatDate();

                                                                                      weekSetting = time.getWeekSetting();

                                                                                      // The radio group is looked up through the activity
                                                                                      // rather than through the fragment's view.
                                                                                      RadioGroup formatRadioGroup = (RadioGroup) getActivity().findViewById(R.id.time_radiogroup_formattime);
                                                                                      // Checking a button fires timeFormatCheckListener,
                                                                                      // which refreshes the display and enables sync. For
                                                                                      // that reason the disable call below must come after
                                                                                      // this line.
                                                                                      formatRadioGroup.check(time.getDisplayFormatHour() == Constants.FORMATHOUR_AMPM ? R.id.time_radiobutton_formatampm
                                                                                              : R.id.time_radiobutton_format24h);

                                                                                      // Ticking can only start here, because utcCalendar
                                                                                      // holds the watch's time only from this point; until
                                                                                      // then it holds the phone's.
                                                                                      startTimeTicking();
                                                                                      // The screen now matches the watch, so there is
                                                                                      // nothing to synchronise yet.
                                                                                      enableSynchronizeButton(false);

                                                                                      // Closes the waiting dialog opened in onCreateView,
                                                                                      // once the watch's data is on screen.
                                                                                      progressDialog.dismiss();
                                                                                  }
                                                                              }
                                                                          }
                                                                      };

    /**
     * Builds the screen and wires the listeners, then restores the saved zone IDs. The offsets
     * themselves are not read from preferences here; they come from the watch's Time broadcast.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        this.sharedPreferences = getActivity().getSharedPreferences(Constants.PREFS_FENRIRO, Context.MODE_PRIVATE);

        View view = inflater.inflate(R.layout.fragment_time, container, false);

        // Stays on screen until the first Time broadcast dismisses it, or until the timeout
        // constant ends it.
        progressDialog = new MyProgressDialog(getActivity(), R.string.general_waiting_retrieving, Constants.PROGRESSDIALOG_TIMEOUT);
        progressDialog.show();

        // Retrieve the buttons and text views in the layout
        bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), bindingCompleteHandler);
        RadioButton formatTime24hRadioButton = (RadioButton) view.findViewById(R.id.time_radiobutton_format24h);
        formatAMPMRadioButton = (RadioButton) view.findViewById(R.id.time_radiobutton_formatampm);
        time1TextView = (TextView) view.findViewById(R.id.time_textview_time1_time);
        time2TextView = (TextView) view.findViewById(R.id.time_textview_time2_time);
        dateTextView = (TextView) view.findViewById(R.id.time_textview_time1_date);
        timezone1TextView = (TextView) view.findViewById(R.id.time_textview_time1_timezone);
        timezone2TextView = (TextView) view.findViewById(R.id.time_textview_time2_timezone);

        synchronizeButton = (SynchronizeButton) view.findViewById(R.id.button_synchronization);
        overlayLayout = (FrameLayout) view.findViewById(R.id.layout_overlay);

        // Set the listeners and clickables
        formatAMPMRadioButton.setOnCheckedChangeListener(timeFormatCheckListener);
        formatTime24hRadioButton.setOnCheckedChangeListener(timeFormatCheckListener);

        // The click sends back the same values that were loaded from the watch, changed only by
        // the user's edits and the format chosen on the radio buttons.
        synchronizeButton.setOnClickListener(new View.OnClickListener() { // Writes to the watch to set its time

                                                 public void onClick(View v) {

                                                     if (!isWriting) {
                                                         // The radio buttons are read at click time, so the
                                                         // format sent is the one currently shown.
                                                         int timeFormatHour24 = formatAMPMRadioButton.isChecked() ? Constants.FORMATHOUR_AMPM : Constants.FORMATHOUR_24H;
                                                         byte[] multipleTimeData = ServiceWriter.getDataForTime(time1HourOffset, time1MinuteOffset, time2HourOffset,
                                                                 time2MinuteOffset, weekSetting, timeFormatHour24, displayFormatDate, false);
                                                         // Stays true only if the service accepted the
                                                         // command. It is cleared by the EXTRA_WRITED
                                                         // broadcast or onPause, and until then further
                                                         // clicks do nothing.
                                                         isWriting = bluetoothServiceConnection.getBluetoothService()
                                                                 .requestCommand(new CommandWrite(CharFenriro.FENRIRO_TIME, multipleTimeData));
                                                         // The zone IDs and offsets are saved before
                                                         // isWriting is checked, so they are stored even when
                                                         // the service refuses the request.
                                                         sharedPreferences = getActivity().getSharedPreferences(Constants.PREFS_FENRIRO, Context.MODE_PRIVATE);
                                                         SharedPreferences.Editor editor = sharedPreferences.edit();
                                                         editor.putString(Constants.PREFS_SAVED_TIMEZONE_1, time1TimezoneID);
                                                         editor.putString(Constants.PREFS_SAVED_TIMEZONE_2, time2TimezoneID);
                                                         editor.putInt(Constants.PREFS_SAVED_TIME_1_HOUR_OFFSET, time1HourOffset);
                                                         editor.putInt(Constants.PREFS_SAVED_TIME_1_MINUTE_OFFSET, time1MinuteOffset);
                                                         editor.putInt(Constants.PREFS_SAVED_TIME_2_HOUR_OFFSET, time2HourOffset);
                                                         editor.putInt(Constants.PREFS_SAVED_TIME_2_MINUTE_OFFSET, time2MinuteOffset);
                                                         editor.apply();

                                                         // If the request was accepted, the button animates
                                                         // until the confirmation arrives. Otherwise an error
                                                         // is shown and the connection is restarted.
                                                         if (isWriting) {
                                                             synchronizeButton.startAnimation(overlayLayout);
                                                         } else {
                                                             Utils.displayConnectionErrorMessage(getActivity());
                                                             bluetoothServiceConnection.startConnection();
                                                         }
                                                     }
                                                 }
                                             });

        // Tapping either the title or the zone label of a clock opens the zone picker for that
        // clock.
        view.findViewById(R.id.time_textview_time1_title).setOnClickListener(new View.OnClickListener() { // Handlers to pick a new timezone for time 1

                                                                                 public void onClick(View v) {
                                                                                     startTimeZonePicker(true);
                                                                                 }
                                                                             });
        timezone1TextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startTimeZonePicker(true);
            }
        });
        view.findViewById(R.id.time_textview_time2_title).setOnClickListener(new View.OnClickListener() { // Handlers to pick a new timezone for time 2

                                                                                 public void onClick(View v) {
                                                                                     startTimeZonePicker(false);
                                                                                 }
                                                                             });
        timezone2TextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startTimeZonePicker(false);
            }
        });

        // Tapping a clock's time opens the manual offset dialog for that clock.
        time1TextView.setOnClickListener(new View.OnClickListener() { // Handlers to set the time manually

            public void onClick(View v) {
                startManualTimezoneDialog(inflater, container, true);
            }
        });
        time2TextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startManualTimezoneDialog(inflater, container, false);
            }
        });

        // Read after the listeners are set; the manual marker is the default when nothing has been
        // saved.
        time1TimezoneID = sharedPreferences.getString(Constants.PREFS_SAVED_TIMEZONE_1, this.getString(R.string.time_timezone_format_manual));
        time2TimezoneID = sharedPreferences.getString(Constants.PREFS_SAVED_TIMEZONE_2, this.getString(R.string.time_timezone_format_manual));

        return view;
    }

    /**
     * Connect to the Bluetooth service and register a broadcast receiver to get the service's notifications
     */
    @Override
    public void onResume() {
        // The receiver is registered before the service is bound, so it is already listening when
        // the bind handler requests the watch's time.
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_TIME);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, intentFilter);
        getActivity().bindService(new Intent(getActivity(), BluetoothService.class), bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Disconnect the Bluetooth service and unregister the broadcast receiver
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unbinds the service and unregisters the receiver, reversing onResume.
        getActivity().unbindService(bluetoothServiceConnection);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothBroadcastReceiver);
        // A write confirmation that comes while the receiver is off is never seen, so a pending
        // write is not waited for any longer.
        isWriting = false;
        synchronizeButton.stopAnimation(overlayLayout);
    }

    /**
     * Stop the timers
     */
    @Override
    public void onDestroy() {
        // Cancels the ticking timer when the fragment is destroyed. The timer is null if no Time
        // broadcast ever arrived.
        super.onDestroy();
        if (incrementSecondTimer != null) {
            incrementSecondTimer.cancel();
        }
    }

    /**
     * Saves the timezone picked by the user from the timezone picker activity
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the two picker request codes; any other result goes no further than the
        // super call.
        if (requestCode == ACTIVITY_TIME_1 || requestCode == ACTIVITY_TIME_2) { // New timezone picked
            if (resultCode == Activity.RESULT_OK) {
                String timezoneID = data.getStringExtra(Constants.EXTRA_TIMEZONE_TIMEZONEID);
                TimeZone selectedTimezone;
                // The automatic marker maps to the phone's default zone. Any other value is
                // treated as a zone ID.
                if (timezoneID.equals(getActivity().getString(R.string.time_timezone_format_automatic))) { // Setting the timezone to display the user's default timezone
                    selectedTimezone = TimeZone.getDefault();
                }
                else {
                    // Java's TimeZone.getTimeZone returns GMT for an ID it does not recognise.
                    selectedTimezone = TimeZone.getTimeZone(timezoneID);
                }

                if (requestCode == ACTIVITY_TIME_1) {
                    time1TimezoneID = timezoneID;
                    // The offset is derived at the watch's current instant rather than the
                    // phone's.
                    long timeMilli = utcCalendar.getTimeInMillis();
                    time1HourOffset = Utils.getHourForTimezone(timeMilli, selectedTimezone);
                    time1MinuteOffset = Utils.getMinuteForTimezone(timeMilli, selectedTimezone, time1HourOffset);
                }
                else {
                    time2TimezoneID = timezoneID;
                    long timeMilli = utcCalendar.getTimeInMillis();
                    time2HourOffset = Utils.getHourForTimezone(timeMilli, selectedTimezone);
                    time2MinuteOffset = Utils.getMinuteForTimezone(timeMilli, selectedTimezone, time2HourOffset);
                }

                // The new zone differs from what the watch holds, so the display is refreshed and
                // sync is enabled.
                updateDisplay();
                enableSynchronizeButton(true);
            }
        }
    }

    /**
     * Displays the timezone picker activity
     *
     * @param isTime1 Indicates which time (1 or 2) the user wants to set
     */
    private void startTimeZonePicker(boolean isTime1) {
        // Passes the current watch instant in milliseconds and the clock's current zone ID. The
        // picked zone comes back through onActivityResult with the matching request code.
        Intent intent = new Intent(getActivity(), TimeZoneActivity.class);
        intent.putExtra("time", utcCalendar.getTime().getTime());
        intent.putExtra("timezoneID", isTime1 ? time1TimezoneID : time2TimezoneID);
        startActivityForResult(intent, isTime1 ? ACTIVITY_TIME_1 : ACTIVITY_TIME_2);
    }

    /**
     * Shows a dialog to set the a time given by the user
     *
     * @param inflater  Layout inflater
     * @param container View containing the dialog
     * @param isTime1   Indicates which time (1 or 2) the user wants to set
     */
    private void startManualTimezoneDialog(LayoutInflater inflater, ViewGroup container, final boolean isTime1) {
        // Opens a dialog with two pickers for a manual offset. Applying it sets the clock's zone
        // ID to the manual marker.
        View dialog = inflater.inflate(R.layout.timezone_picker_dialog, container, false);
        final NumberPicker hourPicker = (NumberPicker) dialog.findViewById(R.id.timezone_picker_hour);
        final NumberPicker minutePicker = (NumberPicker) dialog.findViewById(R.id.timezone_picker_minute);

        // Hours display
        final String[] hoursArray = new String[27];
        // Fills 27 labels for offsets -12 to 14, stored at index offset + 12. For example, -12
        // goes to index 0, 0 to index 12 and 14 to index 26.
        for (int i = -12; i <= 14; i++) {
            hoursArray[i + 12] = i + " ";
        }

        // Set digital font
        Typeface font = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Digital-7.ttf");

        // Setup the hour picker
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(26);
        hourPicker.setWrapSelectorWheel(false);
        hourPicker.setDisplayedValues(hoursArray);
        // The current offset maps to a picker index by adding 12. For example, an offset of -5
        // selects index 7, which is labelled "-5 ".
        hourPicker.setValue(isTime1 ? time1HourOffset + 12 : time2HourOffset + 12);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setTypeface(font);

        // Setup the minute picker
        minutePicker.setMinValue(0);
        // Indices 0 to 3 stand for 0, 15, 30 and 45 minutes.
        minutePicker.setMaxValue(3);
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setDisplayedValues(new String[] { "0", "15", "30", "45" });
        // Integer division turns the minute offset into an index. For example, 30 gives index 2,
        // while 20 gives index 1 and is therefore shown as 15.
        minutePicker.setValue(isTime1 ? time1MinuteOffset / 15 : time2MinuteOffset / 15);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutePicker.setTypeface(font);

        // Edit time dialog
        AlertDialog timezoneTimePickerDialog = new AlertDialog.Builder(getActivity()).setView(dialog)
                .setNegativeButton(R.string.general_timepicker_settimezone, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Reverses the index mappings. For example, hour index 7 gives -5 and
                        // minute index 3 gives 45.
                        int newHourOffset = hourPicker.getValue() - 12;
                        int newMinuteOffset = minutePicker.getValue() * 15;

                        if (isTime1) {
                            // Switching to the manual marker makes updateDisplay show the offset
                            // text instead of a zone name.
                            time1TimezoneID = getString(R.string.time_timezone_format_manual);
                            time1HourOffset = newHourOffset;
                            time1MinuteOffset = newMinuteOffset;
                        } else {
                            time2TimezoneID = getString(R.string.time_timezone_format_manual);
                            time2HourOffset = newHourOffset;
                            time2MinuteOffset = newMinuteOffset;
                        }

                        updateDisplay();
                        enableSynchronizeButton(true);
                    }
                }).setPositiveButton(R.string.general_cancel, null).create();
        timezoneTimePickerDialog.setOnShowListener(new CustomOnShowListener(getActivity()));
        timezoneTimePickerDialog.show();
    }

    /**
     * Starts a timer to increment the time shown periodically, to make the time appear as "ticking"
     */
    private void startTimeTicking() {
        // Cancels any earlier timer, so that two timers never both advance utcCalendar.
        if (incrementSecondTimer != null) {
            incrementSecondTimer.cancel();
        }
        incrementSecondTimer = new Timer();
        // The first tick is delayed to the next whole second of the watch's time, and ticks then
        // repeat every 1000 ms. For example, with the millisecond field at 300, the first tick
        // comes after 700 ms.
        incrementSecondTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on a background thread, so the calendar update and the view
                // changes are posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        // The fragment may have been detached by the time the posted runnable
                        // runs.
                        if (getActivity() == null) {
                            return;
                        }

                        // Moves utcCalendar forward by one second, and both clocks and the date
                        // follow it.
                        utcCalendar.add(Calendar.SECOND, 1);
                        updateTimeDisplay();
                    }
                });
            }
        }, 1000 - utcCalendar.get(Calendar.MILLISECOND), 1000);
    }

    /**
     * Sets up the upper part of the screen to show the timezones and timezones information
     */
    private void updateDisplay() {
        // Refreshes the times and date first, then the zone labels below them.
        updateTimeDisplay();

        String timezone1String = Utils.getTimezoneForTimezoneID(getActivity(), time1TimezoneID);
        String timezone2String = Utils.getTimezoneForTimezoneID(getActivity(), time2TimezoneID);

        // A clock set to the manual marker shows the marker followed by its offset, not a zone
        // name.
        if (timezone1String.equals(this.getString(R.string.time_timezone_format_manual))) {
            timezone1String = this.getManualTimezoneWithOffset(time1HourOffset, time1MinuteOffset);
        }
        if (timezone2String.equals(this.getString(R.string.time_timezone_format_manual))) {
            timezone2String = this.getManualTimezoneWithOffset(time2HourOffset, time2MinuteOffset);
        }
        timezone1TextView.setText(timezone1String);
        timezone2TextView.setText(timezone2String);
    }

    /**
     * Sets up and displays the time for both times
     */
    private void updateTimeDisplay() {
        // Both clocks use the same 12/24-hour choice, taken from the radio button at the moment of
        // the call.
        boolean isAMPM = formatAMPMRadioButton.isChecked();
        SimpleDateFormat hourFormatter1 = Utils.getTimeFormatterForTextView(getActivity(), time1TimezoneID, time1HourOffset, time1MinuteOffset, isAMPM, true);
        SimpleDateFormat hourFormatter2 = Utils.getTimeFormatterForTextView(getActivity(), time2TimezoneID, time2HourOffset, time2MinuteOffset, isAMPM, true);

        time1TextView.setText(Utils.cleanTimeText(hourFormatter1.format(utcCalendar.getTime())));
        time2TextView.setText(Utils.cleanTimeText(hourFormatter2.format(utcCalendar.getTime())));

        if (displayFormatDate == Constants.FORMATDATE_DDMM) {
            // The time 1 formatter is reused for the date, so the date shown follows time 1's
            // zone.
            hourFormatter1.applyPattern("dd.MM.yyyy");
        }
        else {
            hourFormatter1.applyPattern("yyyy.MM.dd");
        }
        dateTextView.setText(hourFormatter1.format(utcCalendar.getTime()));
    }

    /**
     * Returns the timezone text shown in the UI for a given hour and minute offset
     *
     * @param hourOffset
     *            Hour offset for the time
     * @param minuteOffset
     *            Minute offset for the time
     *
     * @return Timezone text representing the offset timezone
     */
    private String getManualTimezoneWithOffset(int hourOffset, int minuteOffset) {
        // The sign comes from the hour alone, and the absolute hour is padded to two digits. For
        // example, (-3, 30) gives the marker plus "-03:30", and (0, 0) gives "+00:00".
        String timezonePlus = hourOffset >= 0 ? "+" : "-";
        String hourOffsetText = String.format("%02d:%02d", Math.abs(hourOffset), minuteOffset);
        return this.getString(R.string.time_timezone_format_manual) + " " + timezonePlus + hourOffsetText;
    }

    /**
     * @param isEnabled
     *            Determines if the synchronization button is enabled
     */
    private void enableSynchronizeButton(boolean isEnabled) {
        synchronizeButton.setEnabled(isEnabled);
    }
}
