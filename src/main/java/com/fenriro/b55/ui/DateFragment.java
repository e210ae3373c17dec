package com.fenriro.b55.ui;

import android.app.DatePickerDialog;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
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
import com.fenriro.b55.ui.adapter.WeekFormatAdapter;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen for the watch's date, date format and week format. It reads them once from the watch's
 * time and writes them back with the synchronize button.
 */
public class DateFragment extends Fragment {

    private BluetoothServiceConnection bluetoothServiceConnection;

    private TextView dateTextView;
    private RadioButton formatDDMMRadioButton;
    private ListView weekFormatListView;
    private SynchronizeButton synchronizeButton;
    private FrameLayout overlayLayout;
    private MyProgressDialog progressDialog;

    /**
     * The watch's date: day 1..31, month 1..12 and the full year (the watch sends year - 2000).
     */
    private int day;
    private int month;
    private int year;
    /**
     * Kept as read, so the write sends the watch's hour format back unchanged.
     */
    private int displayFormatHour;

    private boolean isWriting = false;
    /**
     * Only the first time notification is applied, so later ones do not reset the user's edits.
     */
    private boolean hasReceivedData = false;

    /**
     * Asks the watch to send its time once the service is bound; the answer comes as ACTION_TIME.
     */
    private final Handler bindingCompleteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            byte[] triggerData = ServiceWriter.triggerTimeNotification();
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriro.FENRIRO_TIME, triggerData));
            return false;
        }
    });

    private final CompoundButton.OnCheckedChangeListener dateFormatCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateDateDisplay();
            enableSynchronizeButton(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date, container, false);

        // Shown until the first time notification arrives; dismissed in the receiver.
        progressDialog = new MyProgressDialog(getActivity(), R.string.general_waiting_retrieving, Constants.PROGRESSDIALOG_TIMEOUT);
        progressDialog.show();

        bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), bindingCompleteHandler);

        dateTextView = (TextView) view.findViewById(R.id.date_textview_date);
        formatDDMMRadioButton = (RadioButton) view.findViewById(R.id.date_radiobutton_formatddmm);
        RadioButton formatYYYYMMRadioButton = (RadioButton) view.findViewById(R.id.date_radiobutton_formatyyyymm);
        weekFormatListView = (ListView) view.findViewById(R.id.date_list_weekformat);
        synchronizeButton = (SynchronizeButton) view.findViewById(R.id.button_synchronization);
        overlayLayout = (FrameLayout) view.findViewById(R.id.layout_overlay);

        formatDDMMRadioButton.setOnCheckedChangeListener(dateFormatCheckListener);
        formatYYYYMMRadioButton.setOnCheckedChangeListener(dateFormatCheckListener);

        // The list position is the watch's week setting (0 ISO, 1 ISO2, 2 US, 3 Arabic), the same
        // order WeekFormatAdapter uses for its help texts, whose titles name the rows.
        int[] weekFormatNames = { R.string.date_type_iso_help_title, R.string.date_type_iso2_help_title,
                R.string.date_type_us_help_title, R.string.date_type_arabic_help_title };
        List<Map<String, String>> entries = new ArrayList<>();
        for (int weekFormatName : weekFormatNames) {
            Map<String, String> entry = new HashMap<>();
            entry.put("WEEK_FORMAT_NAME", getString(weekFormatName));
            entries.add(entry);
        }

        WeekFormatAdapter weekFormatAdapter = new WeekFormatAdapter(
                getActivity(),
                entries,
                R.layout.listitem_weekformat,
                new String[] { "WEEK_FORMAT_NAME" },
                new int[] { R.id.weekformat_textview_name }
        );
        weekFormatListView.setAdapter(weekFormatAdapter);
        weekFormatListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        weekFormatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                enableSynchronizeButton(true);
            }
        });

        // A tap on the date opens a date picker; nothing happens before the watch's date is known.
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasReceivedData) {
                    startDatePicker();
                }
            }
        });

        synchronizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isWriting) {
                    // 0 for day first, 1 for year first, as the watch reports it.
                    int displayFormatDate = formatDDMMRadioButton.isChecked() ? Constants.FORMATDATE_DDMM : Constants.FORMATDATE_MMDD;
                    int weekSetting = weekFormatListView.getCheckedItemPosition();
                    // The overload's names differ from what the bytes mean: its first three
                    // values land in the day, month and year bytes, its "dateFormat" in the hour
                    // format bit and its "timeFormat" in the date format bit (see
                    // ServiceReader.readTime). The time and offsets are sent as 0xFF (unchanged).
                    byte[] writeData = ServiceWriter.getDataForTime(day, month, year - 2000, weekSetting, displayFormatHour, displayFormatDate);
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

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.ACTION_TIME);
        // Registered before binding, so the time asked for on binding is not missed.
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
     * Opens a date picker on the current date; the year stays within what the watch's year byte
     * holds (2000..2255).
     */
    private void startDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                year = selectedYear;
                // DatePicker months are 0-based, the watch's are 1-based.
                month = selectedMonth + 1;
                day = selectedDay;
                updateDateDisplay();
                enableSynchronizeButton(true);
            }
        }, year, month - 1, day);

        Calendar minDate = Calendar.getInstance();
        minDate.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(2255, Calendar.DECEMBER, 31, 23, 59, 59);
        datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Shows the date in the chosen format: 0 "dd.MM.yyyy", 1 "yyyy.MM.dd", as elsewhere in the app.
     */
    private void updateDateDisplay() {
        if (formatDDMMRadioButton.isChecked()) {
            dateTextView.setText(String.format(Locale.US, "%02d.%02d.%04d", day, month, year));
        }
        else {
            dateTextView.setText(String.format(Locale.US, "%04d.%02d.%02d", year, month, day));
        }
    }

    private void enableSynchronizeButton(boolean enabled) {
        synchronizeButton.setEnabled(enabled);
    }

    /**
     * One action carries both the write confirmation and the time read from the watch.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false)) {
                if (isWriting) {
                    isWriting = false;
                    synchronizeButton.stopAnimation(overlayLayout);
                }
            }
            else {
                Time time = (Time) intent.getSerializableExtra(BluetoothService.EXTRA_TIME);

                if (time != null && !hasReceivedData) {
                    hasReceivedData = true;

                    day = time.getDay();
                    month = time.getMonth();
                    year = time.getYear() + 2000;
                    displayFormatHour = time.getDisplayFormatHour();

                    // Checking a radio button fires dateFormatCheckListener, which also refreshes
                    // the date text.
                    RadioGroup formatRadioGroup = (RadioGroup) getView().findViewById(R.id.date_radiogroup_formatdate);
                    formatRadioGroup.check(time.getDisplayFormatDate() == Constants.FORMATDATE_DDMM ? R.id.date_radiobutton_formatddmm
                            : R.id.date_radiobutton_formatyyyymm);
                    updateDateDisplay();

                    weekFormatListView.setItemChecked(time.getWeekSetting(), true);

                    // After the radio check, so the button stays disabled until the user changes
                    // something.
                    enableSynchronizeButton(false);

                    progressDialog.dismiss();
                }
            }
        }
    };
}
