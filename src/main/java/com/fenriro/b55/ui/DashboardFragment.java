/*
 * Runs the watch dashboard screen, which shows the watch's two times, UTC, the date, the battery,
 * the link state and seven alarms. Its data comes from BluetoothService local broadcasts, which
 * the fragment listens for only between onResume and onPause. Each time packet updates the watch
 * offsets and the UTC calendar, then redraws the screen. checkTimezoneChange then compares the
 * watch offsets with the zones memorized in shared preferences, and either takes the new state
 * silently or asks the user. A swap exchanges the two times locally and, when the app starts it,
 * through a write by the hosting DashboardActivity. A loading dialog stays up until the
 * connection, time, all alarms and battery have arrived.
 */
package com.fenriro.b55.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.Alarm;
import com.fenriro.b55.entities.NotificationSettings;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.ui.adapter.DashboardMenuAdapter;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.DashboardRedirection;
import com.fenriro.b55.utils.Utils;
import com.fenriro.b55.utils.timezones.DowngradeToManualDecorator;
import com.fenriro.b55.utils.timezones.PhoneState;
import com.fenriro.b55.utils.timezones.TimeAdapter;
import com.fenriro.b55.utils.timezones.TimePosition;
import com.fenriro.b55.utils.timezones.WatchState;
import com.fenriro.b55.utils.timezones.WatchTime;
import com.fenriro.b55.utils.timezones.WatchTimeMemo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class DashboardFragment extends Fragment {

    // Main layout
    @BindView(R.id.dashboard_textview_utc)
    TextView mUtcTextView;
    @BindView(R.id.dashboard_textview_timezone1)
    TextView mTimezone1TextView;
    @BindView(R.id.dashboard_textview_time1)
    TextView mTime1TextView;
    @BindView(R.id.dashboard_textview_timezone2)
    TextView mTimezone2TextView;
    @BindView(R.id.dashboard_textview_time2)
    TextView mTime2TextView;
    @BindView(R.id.dashboard_textview_date)
    TextView mDateTextView;
    @BindView(R.id.dashboard_textview_bluetooth)
    TextView mBtTextView;
    @BindView(R.id.dashboard_imageview_batteryicon)
    ImageView mBatteryImageView;
    @BindView(R.id.dashboard_textview_battery)
    TextView mBatteryTextView;
    @BindView(R.id.dashboard_layout_swap)
    LinearLayout mSwapButton;
    @BindView(R.id.dashboard_layout_yachting)
    LinearLayout mYachtingLayout;

    // UTC variables
    private Calendar mUtcCalendar;

    // Watch time offsets
    private int mTime1HourWatchOffset = Integer.MAX_VALUE;
    /**
     * The four watch offsets start at Integer.MAX_VALUE to mean that no time packet has arrived
     * yet. onResume tests the two hour fields against this value before it calls updateDisplay.
     */
    private int mTime1MinuteWatchOffset = Integer.MAX_VALUE;
    private int mTime2HourWatchOffset = Integer.MAX_VALUE;
    private int mTime2MinuteWatchOffset = Integer.MAX_VALUE;

    // Memorized times
    private String mTime1TimezoneID;
    private String mTime2TimezoneID;
    /**
     * These memory offsets are reloaded from preferences in every onResume, so their MAX_VALUE
     * starting values only last until the first resume.
     */
    private int mTime1HourMemoryOffset = Integer.MAX_VALUE;
    private int mTime1MinuteMemoryOffset = Integer.MAX_VALUE;
    private int mTime2HourMemoryOffset = Integer.MAX_VALUE;
    private int mTime2MinuteMemoryOffset = Integer.MAX_VALUE;

    // Alarms
    private AlarmPagerAdapter mAlarmPagerAdapter;
    /**
     * Holds one slot per alarm id from 0 to 6. The same array instance is handed to
     * AlarmPagerAdapter, so a write through either reference is seen by both.
     */
    private final Alarm[] mAlarms = new Alarm[7];

    // Dashboard menu
    private DashboardMenuAdapter mDashboardMenuAdapter;
    /**
     * Replaced whole by every ACTIVEMENU broadcast. The click handlers read it to refuse
     * navigation while the watch has a time, hand-position or alarm menu open.
     */
    private ActiveMenu mActiveMenu= new ActiveMenu();

    // Notifications
    private NotificationSettings mNotificationSettings = new NotificationSettings();

    // Variables
    private boolean isPilotMode = true;
    private boolean isConnected = false;
    /**
     * True from a successful app-started swap write until a broadcast carrying EXTRA_WRITED
     * arrives. While it is true, swap-button taps and watch-started swap broadcasts are ignored.
     */
    private boolean isWritingSwap = false;

    // Global
    private SharedPreferences mSP;

    // Settings variables
    private int mWeekSetting;
    /**
     * -1 matches no format the watch sends in practice, so the first time packet always counts as
     * a format change and pushes the format into the alarm pager.
     */
    private int mDisplayFormatHour = -1;
    private int mDisplayFormatDate;

    // Progress dialogs
    private MyProgressDialog mProgressDialog;
    private MyProgressDialog mSwapProgressDialog;

    // TimeZone dialog
    private SimpleDialogFragment mTimeZoneDialog;

    /**
     * Each flag becomes true once and never goes back. hideProgressDialogIfComplete needs all
     * three, plus isConnected, before it closes the loading dialog.
     */
    private boolean hasReceivedTime = false;
    private boolean hasReceivedAlarms = false;
    private boolean hasReceivedBattery= false;

    /**
     * Inflates and binds the layout, opens the loading dialog, and wires the tiles. Each tile
     * opens its screen only when the watch is connected and the related watch menu is not active;
     * otherwise it shows an error or starts a reconnect. The watch data itself is filled in later
     * by the broadcast receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Global
        mSP = getActivity().getSharedPreferences(Constants.PREFS_FENRIRO, Context.MODE_PRIVATE);

        View dashboardLayout = inflater.inflate(R.layout.fragment_dashboard, container, false);
        ButterKnife.bind(this, dashboardLayout);

        // Built here but shown only by swap(). It is dismissed when a swap-complete broadcast
        // arrives.
        mSwapProgressDialog = new MyProgressDialog(getActivity(), R.string.general_waiting_hands, Constants.PROGRESSDIALOG_SWAP_TIMEOUT);

        // Show progress until watch data is received
        mProgressDialog = new MyProgressDialog(getActivity(), R.string.general_waiting_retrieving, Constants.PROGRESSDIALOG_TIMEOUT);
        mProgressDialog.show();

        // Setup bluetooth button
        dashboardLayout.findViewById(R.id.dashboard_layout_bluetooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show dialog for disconnection
                final SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(R.string.dashboard_bluetooth_dialog_title, R.string.dashboard_bluetooth_dialog_message);
                // Disconnecting forgets the last device and sends the user back to the welcome
                // screen. The dashboard activity is finished, so back navigation cannot return to
                // it.
                final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                dialog.setPositiveButton(getString(R.string.general_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Delete device from shared prefs
                        final SharedPreferences.Editor editor = mSP.edit();
                        // With the key removed, nothing in preferences names a device for this app
                        // to reconnect to.
                        editor.remove(Constants.PREFS_LAST_CONNECTED_DEVICE);
                        editor.apply();

                        // Bring up welcome screen
                        startActivity(new Intent(getActivity(), WelcomeActivity.class));
                        getActivity().finish();
                    }
                });
                dialog.setNegativeButton(getString(R.string.general_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show(fragmentManager, null);
            }
        });

        /**
         * Time 1
         */
        dashboardLayout.findViewById(R.id.dashboard_layout_time1).setOnClickListener(onTimeClickListener);

        /**
         * Time 2
         */
        dashboardLayout.findViewById(R.id.dashboard_layout_time2).setOnClickListener(onTimeClickListener);

        /**
         * Date
         */
        dashboardLayout.findViewById(R.id.dashboard_layout_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isConnected) {
                    if(!mActiveMenu.isTimeActive()) {
                        startActivity(new Intent(getActivity(), DateActivity.class));
                    } else {
                        Utils.displayActiveMenuErrorMessage(getActivity());
                    }
                } else {
                    handleNotConnectedWatch();
                }
            }
        });

        /**
         * Swap
         */
        mSwapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isConnected) {
                    if(!isWritingSwap) {
                        // false marks the swap as started from the app, so swap() also writes it
                        // to the watch.
                        swap(false);
                    }
                } else {
                    handleNotConnectedWatch();
                }
            }
        });

        /**
         * UTC
         */
        dashboardLayout.findViewById(R.id.dashboard_layout_utc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isConnected) {
                    if(!mActiveMenu.isTimeActive()) {
                        startActivity(new Intent(getActivity(), UTCActivity.class));
                    } else {
                        Utils.displayActiveMenuErrorMessage(getActivity());
                    }
                } else {
                    handleNotConnectedWatch();
                }
            }
        });

        /**
         * Alarm line
         */
        for(int i = 0; i < mAlarms.length; i++) {
            // Placeholder alarms with ids 0 to 6 and all other values 0, so the pager has an entry
            // for every id before the watch sends real alarms.
            mAlarms[i] = new Alarm(i, 0, 0, 0, 0, 0);
        }

        // Setup view page and adapter
        mAlarmPagerAdapter = new AlarmPagerAdapter(getChildFragmentManager());
        mAlarmPagerAdapter.setAlarms(mAlarms);
        mAlarmPagerAdapter.setOnAlarmClickListener(onAlarmClickListener);

        // Link adapter to pager
        final ViewPager viewPager = (ViewPager) dashboardLayout.findViewById(R.id.dashboard_layout_line_alarm);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.dashboard_tile_margin_double));
        viewPager.setAdapter(mAlarmPagerAdapter);
        // With seven alarms, page index modulo 7 picks the alarm: 35 % 7 = 0, which is alarm id 0.
        // The pages before it let the user scroll back through alarms 7, 6 and so on.
        viewPager.setCurrentItem(35); // Start on alarm 1, a few loops in so the pager can also scroll back

        /**
         * Dashboard menu
         */
        mDashboardMenuAdapter = new DashboardMenuAdapter(getActivity(), R.layout.listitem_dashboard_menu, isPilotMode);
        final ListView listView = (ListView) dashboardLayout.findViewById(R.id.dashboard_listview_menu);
        listView.setAdapter(mDashboardMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Move to appropriate activity
                DashboardRedirection.redirect(position, getActivity(), mActiveMenu, isPilotMode, mNotificationSettings, isConnected);
            }
        });

        return dashboardLayout;
    }

    /**
     * Registers for the seven BluetoothService actions handled in the receiver and reloads the
     * memorized zones and offsets from preferences. Another screen may have changed them while
     * this one was paused. When no zone was saved, the ID falls back to the manual-format string
     * resource.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Add filters
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_TIME);
        intentFilter.addAction(BluetoothService.ACTION_BATTERY);
        intentFilter.addAction(BluetoothService.ACTION_ALARM);
        intentFilter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        intentFilter.addAction(BluetoothService.ACTION_CONNECTIONSTATE);
        intentFilter.addAction(BluetoothService.ACTION_SWAP);
        intentFilter.addAction(BluetoothService.ACTION_NOTIFICATION_SETTINGS);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, intentFilter);

        // Update memorized times
        mTime1TimezoneID = mSP.getString(Constants.PREFS_SAVED_TIMEZONE_1, getActivity().getString(R.string.time_timezone_format_manual));
        mTime2TimezoneID = mSP.getString(Constants.PREFS_SAVED_TIMEZONE_2, getActivity().getString(R.string.time_timezone_format_manual));

        mTime1HourMemoryOffset = mSP.getInt(Constants.PREFS_SAVED_TIME_1_HOUR_OFFSET, 0);
        mTime1MinuteMemoryOffset = mSP.getInt(Constants.PREFS_SAVED_TIME_1_MINUTE_OFFSET, 0);
        mTime2HourMemoryOffset = mSP.getInt(Constants.PREFS_SAVED_TIME_2_HOUR_OFFSET, 0);
        mTime2MinuteMemoryOffset = mSP.getInt(Constants.PREFS_SAVED_TIME_2_MINUTE_OFFSET, 0);

        // Redraws only if a time packet has already given a UTC calendar and watch offsets;
        // updateDisplay needs both.
        if(mUtcCalendar != null && mTime1HourWatchOffset != Integer.MAX_VALUE && mTime2HourWatchOffset != Integer.MAX_VALUE) {
            updateDisplay();
        }

        // Update menu
        mDashboardMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Stops the broadcasts, so no packet updates the views while the fragment is not resumed.
     * Broadcasts sent in that gap are not delivered to this receiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothBroadcastReceiver);
        // A swap confirmation that comes while the receiver is off is never seen, so it is not
        // waited for any longer.
        isWritingSwap = false;
    }



    /***********************************************************************************************
     * Dashboard setup
     */
    private void swap(final boolean fromWatch) {
        // Check if time or hand position active
        if(mActiveMenu.isTimeActive() || mActiveMenu.isHandPositionActive()) {
            Utils.displayActiveMenuErrorMessage(getActivity());
            return;
        }

        // Start progress dialog
        mSwapProgressDialog.show();

        // Write to watch if app initiated
        if(!fromWatch) {
            // isWritingSwap takes the activity's result. While it is true, taps on the swap button
            // are ignored until a broadcast with EXTRA_WRITED arrives or the fragment pauses.
            isWritingSwap = ((DashboardActivity)getActivity()).swapTime(mWeekSetting, mDisplayFormatHour, mDisplayFormatDate);
        }

        // Start animation if watch initiated, or watch response true
        if(isWritingSwap || fromWatch) {
            // The rows move by the second time view's left edge plus half its width. With x = 300
            // px and width 200 px, row 1 moves 400 px right and row 2 moves 400 px left.
            final float translation = mTime2TextView.getX() + mTime2TextView.getMeasuredWidth()/2;
            final TranslateAnimation animationMoveRight = new TranslateAnimation(0, translation, 0, 0);
            final TranslateAnimation animationMoveLeft = new TranslateAnimation(0, -translation, 0, 0);
            animationMoveRight.setDuration(200);
            animationMoveLeft.setDuration(200);
            // REVERSE with one repeat makes each row slide out for 200 ms and back for 200 ms,
            // ending where it started.
            animationMoveRight.setRepeatMode(Animation.REVERSE);
            animationMoveRight.setRepeatCount(1);
            animationMoveLeft.setRepeatMode(Animation.REVERSE);
            animationMoveLeft.setRepeatCount(1);
            mTime1TextView.startAnimation(animationMoveRight);
            mTimezone1TextView.startAnimation(animationMoveRight);
            mTime2TextView.startAnimation(animationMoveLeft);
            mTimezone2TextView.startAnimation(animationMoveLeft);

            // Start animation action
            mSwapButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the delay; getString and the
                    // activity calls in updateDisplay would fail without an activity.
                    if(getActivity() == null) {
                        return;
                    }

                    // Swap times
                    swapTime();

                    // A watch-started swap can arrive before any time packet, and without a
                    // calendar there is nothing to draw.
                    if(mUtcCalendar != null) {
                        // Update display
                        updateDisplay();
                    }
                }
            }, 100);
        } else {
            // Couldn't write to watch, handle disconnected
            handleNotConnectedWatch();
        }
    }

    /***********************************************************************************************
     * Helpers
     */
    private void handleNotConnectedWatch() {
        Utils.displayConnectionErrorMessage(getActivity());
        ((DashboardActivity) getActivity()).mBtServiceConnection.startConnection();
    }

    /**
     * Redraws UTC, both times, the date and both zone names from mUtcCalendar, which must be
     * non-null. Each time is made by formatting the same UTC instant with a formatter that Utils
     * builds from that row's zone ID and watch offset.
     */
    private void updateDisplay() {
        // UTC
        mUtcTextView.setText(String.format(getString(R.string.dashboard_utc), String.format("%02d", mUtcCalendar.get(Calendar.HOUR_OF_DAY)), String.format("%02d", mUtcCalendar.get(Calendar.MINUTE))));

        // Time
        boolean isDisplayingAMPM = false;
        if(mDisplayFormatHour == Constants.FORMATHOUR_AMPM) {
            isDisplayingAMPM = true;
        }
        // The last argument is false in both calls; the same helper is also called with a
        // formatted offset in checkTimezoneChange.
        final SimpleDateFormat time1Format = Utils.getTimeFormatterForTextView(getActivity(), mTime1TimezoneID, mTime1HourWatchOffset, mTime1MinuteWatchOffset, isDisplayingAMPM, false);
        final SimpleDateFormat time2Format = Utils.getTimeFormatterForTextView(getActivity(), mTime2TimezoneID, mTime2HourWatchOffset, mTime2MinuteWatchOffset, isDisplayingAMPM, false);
        mTime1TextView.setText(Utils.cleanTimeText(time1Format.format(mUtcCalendar.getTime())));
        mTime2TextView.setText(Utils.cleanTimeText(time2Format.format(mUtcCalendar.getTime())));

        // Date
        if(mDisplayFormatDate == Constants.FORMATDATE_DDMM) {
            // The first time's formatter is reused for the date, so the date is formatted with
            // whatever zone that formatter carries, not with UTC.
            time1Format.applyPattern("dd.MM.yyyy");
        } else {
            time1Format.applyPattern("yyyy.MM.dd");
        }
        mDateTextView.setText(time1Format.format(mUtcCalendar.getTime()));

        // Timezone names
        final String timezone1Name = Utils.getTimezoneForTimezoneID(getActivity(), mTime1TimezoneID);
        final String timezone2Name = Utils.getTimezoneForTimezoneID(getActivity(), mTime2TimezoneID);
        mTimezone1TextView.setText(timezone1Name);
        mTimezone2TextView.setText(timezone2Name);
    }

    /**
     * Runs after every time packet. It builds the memorized phone state and the state the watch
     * reports, and lets TimeAdapter work out the next phone state and a change mask. A mask of 0
     * does nothing. A mask with none of the bits 0x08, 0x10, 0x20 or 0x40 set is applied to the
     * memo silently. Any other mask opens a dialog that lets the user either apply the new state
     * to the memo and the watch, or fall back to manual zones.
     */
    private void checkTimezoneChange() {
        // This field is set when the dialog is built and set back to null when the user answers
        // it, so no second dialog is built while one waits for an answer.
        if(mTimeZoneDialog != null) {
            return;
        }

        // Setup memoized time elements
        final String timezoneTime1Memory = mTime1TimezoneID;
        // Hours and minutes become one offset in milliseconds, and the hour's sign decides whether
        // the minutes are added or subtracted. For 2 h 30 min: 7 200 000 + 1 800 000 = 9 000 000.
        // For -3 h 30 min: -10 800 000 - 1 800 000 = -12 600 000. Because the test is > 0, an hour
        // of 0 subtracts the minutes: 0 h 30 min gives -1 800 000.
        final int offsetTime1Memory = (int) (TimeUnit.HOURS.toMillis(mTime1HourMemoryOffset) + (mTime1HourMemoryOffset > 0 ? 1 : -1) * TimeUnit.MINUTES.toMillis(mTime1MinuteMemoryOffset));
        final String timezoneTime2Memory = mTime2TimezoneID;
        final int offsetTime2Memory = (int) (TimeUnit.HOURS.toMillis(mTime2HourMemoryOffset) + (mTime2HourMemoryOffset > 0 ? 1 : -1) * TimeUnit.MINUTES.toMillis(mTime2MinuteMemoryOffset));

        // Setup phone time elements
        final Date phoneTime = mUtcCalendar.getTime();

        // Setup watch time elements
        final int offsetWatchTime1 = (int) (TimeUnit.HOURS.toMillis(mTime1HourWatchOffset) + (mTime1HourWatchOffset > 0 ? 1 : -1) * TimeUnit.MINUTES.toMillis(mTime1MinuteWatchOffset));
        final Date watchTime = mUtcCalendar.getTime();
        final int offsetWatchTime2 = (int) (TimeUnit.HOURS.toMillis(mTime2HourWatchOffset) + (mTime2HourWatchOffset > 0 ? 1 : -1) * TimeUnit.MINUTES.toMillis(mTime2MinuteWatchOffset));

        // Setup helpers
        final WatchTimeMemo timeWatchMemory1 = new WatchTimeMemo(timezoneTime1Memory, offsetTime1Memory);
        final WatchTimeMemo timeWatchMemory2 = new WatchTimeMemo(timezoneTime2Memory, offsetTime2Memory);
        final WatchTime timePhoneWatch1 = new WatchTime(phoneTime, offsetWatchTime1);
        final WatchTime timePhoneWatch2 = new WatchTime(watchTime, offsetWatchTime2);
        final PhoneState phoneState = new PhoneState(timeWatchMemory1, timeWatchMemory2);
        final WatchState watchState = new WatchState(timePhoneWatch1, timePhoneWatch2);

        // Setup adapter
        final TimeAdapter timeAdapter = new TimeAdapter(phoneState, watchState);
        final PhoneState newPhoneState = timeAdapter.getNextPhoneState();

        final int changes = timeAdapter.getChanges();
        // Logged at error level so the mask shows in every log build.
        Timber.e("CHECK TIMEZONE CHANGE: " + changes);

        if(changes == 0) {
            return; // Nothing to be done - skip
        }

        if((changes & 0x08) == 0 &&
                (changes & 0x10) == 0 &&
                (changes & 0x20) == 0 &&
                (changes & 0x40) == 0) {

            // Overload memo with calculated data
            overloadMemo(newPhoneState);

            // Update display
            updateDisplay();
        } else {
            // Need to display error dialog
            boolean isAMPM = false;
            if(mDisplayFormatHour == Constants.FORMATHOUR_AMPM) {
                isAMPM = true;
            }

            // The dialog previews the proposed state. A zone marked as a city is shown by its city
            // name; otherwise the type string is shown as it is.
            final WatchTimeMemo adjustedTimeMemory1 = newPhoneState.getWatchTimeMemo(TimePosition.TIME1);
            final WatchTimeMemo adjustedTimeMemory2 = newPhoneState.getWatchTimeMemo(TimePosition.TIME2);

            String timezone1name = adjustedTimeMemory1.getType();
            if(adjustedTimeMemory1.isCity()) {
                timezone1name = Utils.getCityForTimezoneID(timezone1name, false);
            }

            String timezone2name = adjustedTimeMemory2.getType();
            if(adjustedTimeMemory2.isCity()) {
                timezone2name = Utils.getCityForTimezoneID(timezone2name, false);
            }

            // The proposed offsets are turned into formatted zone strings, and the same UTC
            // instant is formatted with them, so the dialog shows the times the rows would display
            // once the change is accepted.
            final String offsetFormatted1 = Utils.composeFormattedTimezone(adjustedTimeMemory1.getOffset());
            final String offsetFormatted2 = Utils.composeFormattedTimezone(adjustedTimeMemory2.getOffset());

            final SimpleDateFormat time1Format = Utils.getTimeFormatterForTextView(getActivity(), adjustedTimeMemory1.getType(), offsetFormatted1, isAMPM, false);
            final SimpleDateFormat time2Format = Utils.getTimeFormatterForTextView(getActivity(), adjustedTimeMemory2.getType(), offsetFormatted2, isAMPM, false);

            final String time1Formatted = Utils.cleanTimeText(time1Format.format(mUtcCalendar.getTime()));
            final String time2Formatted = Utils.cleanTimeText(time2Format.format(mUtcCalendar.getTime()));

            mTimeZoneDialog = SimpleDialogFragment.newInstance(getString(R.string.dashboard_time_change_detected_title), String.format(Locale.getDefault(), getString(R.string.dashboard_time_change_detected_message), timezone1name, time1Formatted, timezone2name, time2Formatted));
            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            mTimeZoneDialog.setPositiveButton(getString(R.string.dashboard_time_change_detected_button_positive), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Overload memo and time date with calculated data
                    overloadMemo(newPhoneState);
                    // Only the accept path changes the watch offsets. overloadTime also sends them
                    // to the watch through the activity.
                    overloadTime(newPhoneState);

                    // Update display
                    updateDisplay();

                    mTimeZoneDialog.dismiss();
                    mTimeZoneDialog = null;
                }
            });
            mTimeZoneDialog.setNegativeButton(getString(R.string.dashboard_time_change_detected_button_negative), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The decorator works from the unchanged phone and watch states built above.
                    // Only the memo and preferences change, and nothing is written to the watch.
                    final DowngradeToManualDecorator downgradeToManualDecorator = new DowngradeToManualDecorator(phoneState, watchState);
                    overloadMemo(downgradeToManualDecorator.getNextPhoneState());

                    // Update display
                    updateDisplay();

                    mTimeZoneDialog.dismiss();
                    mTimeZoneDialog = null;
                }
            });
            mTimeZoneDialog.show(fragmentManager, null);
        }
    }

    /**
     * Copies both rows of a computed phone state into the memorized zone IDs and hour/minute
     * memory offsets, splitting each offset back into hours and minutes with Utils helpers, then
     * saves them.
     */
    private void overloadMemo(final PhoneState newPhoneState) {
        // Active timezone items
        final WatchTimeMemo realTime1WatchMemory = newPhoneState.getWatchTimeMemo(TimePosition.TIME1);
        mTime1HourMemoryOffset = Utils.getHourForOffset(realTime1WatchMemory.getOffset());
        mTime1MinuteMemoryOffset = Utils.getMinuteForOffset(realTime1WatchMemory.getOffset());
        mTime1TimezoneID = realTime1WatchMemory.getType();

        final WatchTimeMemo realTime2WatchMemory = newPhoneState.getWatchTimeMemo(TimePosition.TIME2);
        mTime2HourMemoryOffset = Utils.getHourForOffset(realTime2WatchMemory.getOffset());
        mTime2MinuteMemoryOffset = Utils.getMinuteForOffset(realTime2WatchMemory.getOffset());
        mTime2TimezoneID = realTime2WatchMemory.getType();

        // Save in preferences
        overloadMemoPreferences();
    }

    /**
     * Sets the watch hour/minute offsets from a computed phone state. It passes them, with the
     * current week, hour and date formats, to DashboardActivity.updateTime so the service can
     * write them. getActivity() must not be null here.
     */
    private void overloadTime(final PhoneState newPhoneState) {
        // Active time items
        final WatchTimeMemo realTime1TimeMemory = newPhoneState.getWatchTimeMemo(TimePosition.TIME1);
        mTime1HourWatchOffset = Utils.getHourForOffset(realTime1TimeMemory.getOffset());
        mTime1MinuteWatchOffset = Utils.getMinuteForOffset(realTime1TimeMemory.getOffset());

        final WatchTimeMemo realTime2TimeMemory = newPhoneState.getWatchTimeMemo(TimePosition.TIME2);
        mTime2HourWatchOffset = Utils.getHourForOffset(realTime2TimeMemory.getOffset());
        mTime2MinuteWatchOffset = Utils.getMinuteForOffset(realTime2TimeMemory.getOffset());

        // Inform activity to update time variables Service
        ((DashboardActivity)getActivity()).updateTime(mTime1HourWatchOffset, mTime1MinuteWatchOffset, mTime2HourWatchOffset, mTime2MinuteWatchOffset, mWeekSetting, mDisplayFormatHour, mDisplayFormatDate);
    }

    /**
     * Saves the memorized zones and offsets under the keys onResume reads back. apply() writes in
     * the background, so the next onResume may read the values before they reach the disk.
     */
    private void overloadMemoPreferences() {
        final SharedPreferences.Editor editor = mSP.edit();
        editor.putString(Constants.PREFS_SAVED_TIMEZONE_1, mTime1TimezoneID);
        editor.putString(Constants.PREFS_SAVED_TIMEZONE_2, mTime2TimezoneID);
        editor.putInt(Constants.PREFS_SAVED_TIME_1_HOUR_OFFSET, mTime1HourMemoryOffset);
        editor.putInt(Constants.PREFS_SAVED_TIME_1_MINUTE_OFFSET, mTime1MinuteMemoryOffset);
        editor.putInt(Constants.PREFS_SAVED_TIME_2_HOUR_OFFSET, mTime2HourMemoryOffset);
        editor.putInt(Constants.PREFS_SAVED_TIME_2_MINUTE_OFFSET, mTime2MinuteMemoryOffset);
        editor.apply();
    }

    /**
     * Swaps row 1 and row 2 for the watch offsets, the memory offsets and the zone IDs together,
     * so each row keeps its own zone and offsets. Only the memory side is saved here; the watch
     * was written by DashboardActivity.swapTime before the animation.
     */
    private void swapTime() {
        // Swap watch offsets
        int tmpHour1 = mTime1HourWatchOffset;
        int tmpMinute1 = mTime1MinuteWatchOffset;
        mTime1HourWatchOffset = mTime2HourWatchOffset;
        mTime1MinuteWatchOffset = mTime2MinuteWatchOffset;
        mTime2HourWatchOffset = tmpHour1;
        mTime2MinuteWatchOffset = tmpMinute1;

        // Swap memorized offsets
        int tmpHour = mTime1HourMemoryOffset;
        int tmpMinute = mTime1MinuteMemoryOffset;
        mTime1HourMemoryOffset = mTime2HourMemoryOffset;
        mTime1MinuteMemoryOffset = mTime2MinuteMemoryOffset;
        mTime2HourMemoryOffset = tmpHour;
        mTime2MinuteMemoryOffset = tmpMinute;

        // Swap timezone IDs
        String tmpTimezoneID = mTime1TimezoneID;
        mTime1TimezoneID = mTime2TimezoneID;
        mTime2TimezoneID = tmpTimezoneID;

        overloadMemoPreferences();
    }

    /***********************************************************************************************
     * Progress dialog helper
     */
    private void hideProgressDialogIfComplete() {
        // All four conditions must hold at the same moment, so this is called after each of them
        // can become true. Once the dialog is closed, later packets do not show it again.
        if(isConnected && hasReceivedTime && hasReceivedAlarms && hasReceivedBattery) {
            if(mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /***********************************************************************************************
     * PUBLIC INTERFACE
     */
    public void setMenuMode(boolean isPilotMode) {
        // mDashboardMenuAdapter is created in onCreateView, so this must not be called before the
        // view exists.
        this.isPilotMode = isPilotMode;
        mDashboardMenuAdapter.enablePilotMode(isPilotMode);
        mDashboardMenuAdapter.notifyDataSetChanged();
    }

    /***********************************************************************************************
     * Listeners
     */
    private final View.OnClickListener onTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(isConnected) {
                // If time not active, we can move to time activity
                if(!mActiveMenu.isTimeActive()) {
                    // The time tiles for both rows share this listener and open the same screen.
                    startActivity(new Intent(getActivity(), TimeActivity.class));
                } else {
                    Utils.displayActiveMenuErrorMessage(getActivity());
                }
            } else {
                handleNotConnectedWatch();
            }
        }
    };

    private final View.OnClickListener onAlarmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(isConnected) {
                if(!mActiveMenu.isAlarmActive()) {
                    final Intent intent = new Intent(getActivity(), AlarmActivity.class);
                    // The tag is the Integer alarm id that AlarmLineFragment sets on the tile. The
                    // tag is turned into a string and back into an int for the extra, so id 0
                    // opens alarm 0.
                    intent.putExtra(Constants.EXTRA_ALARM_ID, Integer.parseInt(view.getTag().toString()));
                    startActivity(intent);
                } else {
                    Utils.displayActiveMenuErrorMessage(getActivity());
                }
            } else {
                handleNotConnectedWatch();
            }
        }
    };

    /***********************************************************************************************
     * Bluetooth broadcast receiver
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast that carries EXTRA_WRITED set to true is taken only as a write
            // acknowledgement, whatever its action, and is not processed further.
            final boolean didWrite = intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false);
            if(didWrite) {
                // Write acknowledged: the swap write is finished
                isWritingSwap = false;
                return;
            }

            if(intent.getAction().equals(BluetoothService.ACTION_CONNECTIONSTATE)) {
                isConnected = intent.getBooleanExtra(BluetoothService.EXTRA_STATUSCONNECTED, false);
                // Disconnected is shown smaller and in red: 12 sp against 15 sp in white.
                mBtTextView.setText(isConnected ? R.string.dashboard_bluetooth_connected : R.string.dashboard_bluetooth_disconnected);
                mBtTextView.setTextColor(ContextCompat.getColor(getContext(), isConnected ? android.R.color.white : R.color.red));
                mBtTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isConnected ? 15 : 12);

                // Check if progress dialog done
                hideProgressDialogIfComplete();
            } else if(intent.getAction().equals(BluetoothService.ACTION_TIME)) {
                // A time packet brings the instant and the offsets of both rows. A missing extra
                // is ignored.
                final Time time = (Time)intent.getSerializableExtra(BluetoothService.EXTRA_TIME);
                if(time != null) {
                    final Calendar watchTime = Utils.getCalendarForWatchTime(time);

                    mTime1HourWatchOffset = time.getTime1HourOffset();
                    mTime1MinuteWatchOffset = time.getTime1MinuteOffset();
                    mTime2HourWatchOffset = time.getTime2HourOffset();
                    mTime2MinuteWatchOffset = time.getTime2MinuteOffset();

                    // The watch instant is copied into a new UTC calendar. updateDisplay and
                    // checkTimezoneChange read it from here, and the UTC tile shows its hour and
                    // minute directly.
                    mUtcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    mUtcCalendar.setTime(watchTime.getTime());

                    // The pager is rebuilt only when the hour format changes, since every rebuild
                    // recreates all alarm pages.
                    if(mDisplayFormatHour != time.getDisplayFormatHour()) {
                        mDisplayFormatHour = time.getDisplayFormatHour();
                        mAlarmPagerAdapter.setTimeFormat(mDisplayFormatHour == Constants.FORMATHOUR_AMPM);
                        mAlarmPagerAdapter.notifyDataSetChanged();
                    }

                    mWeekSetting = time.getWeekSetting();
                    mDisplayFormatDate = time.getDisplayFormatDate();

                    // Update display
                    updateDisplay();

                    // Check if progress dialog done
                    if(!hasReceivedTime) {
                        hasReceivedTime = true;
                        hideProgressDialogIfComplete();
                    }

                    // Check timezone memory change
                    checkTimezoneChange();
                }
            } else if(intent.getAction().equals(BluetoothService.ACTION_ALARM)) {
                final Alarm alarm = (Alarm)intent.getSerializableExtra(BluetoothService.EXTRA_ALARM);
                if(alarm != null) {
                    // The adapter and mAlarms share one array, so both writes store the same alarm
                    // in the same slot.
                    mAlarmPagerAdapter.setAlarm(alarm);
                    mAlarms[alarm.getAlarmId()] = alarm;
                    mAlarmPagerAdapter.notifyDataSetChanged();

                    // Check if progress dialog done
                    if(alarm.getAlarmId() == 6) {
                        hasReceivedAlarms = true;
                        hideProgressDialogIfComplete();
                    }
                }
            } else if(intent.getAction().equals(BluetoothService.ACTION_SWAP)) {
                final boolean swapStarted = intent.getBooleanExtra(BluetoothService.EXTRA_SWAPSTARTED, false);
                final boolean swapComplete = intent.getBooleanExtra(BluetoothService.EXTRA_SWAPCOMPLETE, false);

                // A watch-started swap is animated only when no app-started write is pending;
                // otherwise the broadcast is the echo of this app's own swap.
                if(swapStarted && !isWritingSwap) {
                    swap(true);
                } else if(swapComplete) {
                    // Dismiss progress dialog
                    if(mSwapProgressDialog != null) {
                        mSwapProgressDialog.dismiss();
                    }
                }
            } else if(intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) {
                // The extra is stored as it is; if it is missing, mActiveMenu becomes null.
                mActiveMenu = (ActiveMenu)intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);
            } else if(intent.getAction().equals(BluetoothService.ACTION_NOTIFICATION_SETTINGS)) {
                mNotificationSettings = (NotificationSettings)intent.getSerializableExtra(BluetoothService.EXTRA_NOTIFICATIONSETTINGS);
                Utils.saveNotificationPreference(getActivity(), mNotificationSettings);
            } else if(intent.getAction().equals(BluetoothService.ACTION_BATTERY)) {
                // A missing extra reads as 0, which is shown as low battery.
                final int batteryLevel = intent.getIntExtra(BluetoothService.EXTRA_BATTERYLEVEL, 0);

                // A negative level leaves the battery views unchanged, but the level still counts
                // as received below.
                if(batteryLevel >= 0) {
                    // Below 5 the views show low battery with the 10-level icon. Above 100 they
                    // show charging with the full icon blinking. Any other level shows its
                    // percentage.
                    if(batteryLevel < 5) {
                        mBatteryTextView.setText(R.string.dashboard_battery_lowbat);
                        mBatteryTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                        mBatteryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        mBatteryImageView.setImageResource(R.drawable.ic_battery_10);
                    } else {
                        mBatteryTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                        // Stops the charging blink from an earlier packet before the new state is
                        // drawn.
                        mBatteryImageView.clearAnimation();

                        if(batteryLevel > 100) {
                            mBatteryTextView.setText(R.string.dashboard_battery_charging);
                            mBatteryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            mBatteryImageView.setImageResource(R.drawable.ic_battery_100);

                            // Start animation
                            final AlphaAnimation animationFadeIn = new AlphaAnimation(0, 1);
                            // Each fade lasts 500 ms after a 500 ms start offset and reverses
                            // forever, so the icon blinks until clearAnimation is called.
                            animationFadeIn.setDuration(500);
                            animationFadeIn.setStartOffset(500);
                            animationFadeIn.setRepeatMode(Animation.REVERSE);
                            animationFadeIn.setRepeatCount(Animation.INFINITE);
                            mBatteryImageView.startAnimation(animationFadeIn);
                        } else {
                            // Integer division runs before Math.round, so the level is rounded
                            // down to tens: 47 / 10 = 4, giving "40", and 100 gives "100".
                            final String batteryRound = Math.round((batteryLevel / 10)) + "0"; // get battery 0, 10, 20, .. 90, 100

                            // Battery icon
                            try {
                                final String batteryName = "ic_battery_" + batteryRound;
                                // The drawable is found by its name at run time, so an icon must
                                // exist for every step from ic_battery_0 to ic_battery_100.
                                final int id = getResources().getIdentifier(batteryName, "drawable", getActivity().getPackageName());
                                mBatteryImageView.setImageResource(id);
                            } catch(Resources.NotFoundException e) {
                                Timber.d("Battery icon:" + e.getMessage());
                            }

                            // Battery text
                            mBatteryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
                            mBatteryTextView.setText(batteryLevel+"%");
                        }
                    }
                }

                // Check if progress dialog done
                if(!hasReceivedBattery) {
                    hasReceivedBattery = true;
                    hideProgressDialogIfComplete();
                }
            }
        }
    };

    /***********************************************************************************************
     * ALARM ADAPTERS
     */
    public class AlarmPagerAdapter extends FragmentStatePagerAdapter {

        private Alarm[] alarms;
        private boolean isAMPM = false;
        private View.OnClickListener onAlarmClickListener;

        public AlarmPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final AlarmLineFragment alarmLineFragment = new AlarmLineFragment();
            // alarms must have been set by setAlarms before the pager asks for a page; position 8
            // shows alarms[1].
            alarmLineFragment.setAlarm(alarms[position % 7]);
            alarmLineFragment.setTimeFormat(isAMPM);
            alarmLineFragment.setOnAlarmClickListener(onAlarmClickListener);
            return alarmLineFragment;
        }

        @Override
        public int getCount() {
            // 1000 pages is about 142 full cycles of seven alarms, enough that the user seldom
            // reaches either end.
            return 1000; // create an infinite looping effect!
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild the pages, so new
            // alarms and time formats appear at once.
            return POSITION_NONE;
        }

        public void setAlarms(Alarm[] alarms) {
            this.alarms = alarms;
        }

        public void setAlarm(Alarm alarm) {
            // The id indexes the array directly, so it must be between 0 and 6.
            alarms[alarm.getAlarmId()] = alarm;
        }

        public void setTimeFormat(boolean isAMPM) {
            this.isAMPM = isAMPM;
        }

        public void setOnAlarmClickListener(View.OnClickListener onAlarmClickListener) {
            this.onAlarmClickListener = onAlarmClickListener;
        }

        @Override
        public float getPageWidth(int position) {
            final Point screenSize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
            int marginPixels = getResources().getDimensionPixelSize(R.dimen.dashboard_tile_margin_double);
            float marginPercent = (marginPixels / 2) / (float)screenSize.x;
            return 0.5f - marginPercent;
        }
    }

    /**
     * Draws one alarm tile. The alarm, time format and click listener are given through setters
     * before the fragment is attached, not through arguments.
     */
    public static class AlarmLineFragment extends android.support.v4.app.Fragment {
        private Alarm alarm;
        private boolean isAMPM;
        private View.OnClickListener onAlarmClickListener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate layout
            final LinearLayout alarmLineLayout = (LinearLayout)inflater.inflate(R.layout.layout_dashboard_line_alarm, container, false);

            // Display alarm 1
            final View alarm1View = alarmLineLayout.findViewById(R.id.dashboard_alarm_layout_alarm1);
            // The tile is filled from the alarm given by setAlarm. If it is null, the tile keeps
            // its layout defaults and has no click listener.
            updateDisplay(alarm1View, alarm);

            return alarmLineLayout;
        }

        private void updateDisplay(final View alarmView, Alarm alarm) {
            final ImageView alarmEnableImageView = (ImageView)alarmView.findViewById(R.id.dashboard_alarm_imageview_enable);
            final TextView alarmNameTextView = (TextView)alarmView.findViewById(R.id.dashboard_textview_alarm_name);
            final TextView alarmTimeTextView = (TextView)alarmView.findViewById(R.id.dashboard_textview_alarm_time);
            final ImageView alarmChoiceImageView = (ImageView) alarmView.findViewById(R.id.dashboard_alarm_imageview_alldays);

            if(alarm != null) {
                // Display alarm name
                alarmNameTextView.setText(String.format(Locale.getDefault(), getString(R.string.dashboard_alarm), alarm.getAlarmId()+1));

                // Display time
                final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.set(Calendar.HOUR_OF_DAY, alarm.getAlarmHour());
                calendar.set(Calendar.MINUTE, alarm.getAlarmMinute());
                alarmTimeTextView.setText(Utils.cleanTimeText(String.format(isAMPM ? "%1$Tp %1$tI:%1$tM" : "%1$tH:%1$tM", calendar)));

                // Display state (1 = enabled, 127 = every day of the week)
                if(alarm.getAlarmState() == Constants.ALARM_ENABLED) {
                    alarmEnableImageView.setImageResource(R.drawable.ic_alarm_on);
                    alarmView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
                    alarmNameTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    alarmTimeTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    // The day icon shows whether the alarm repeats on every day of the week or
                    // only on some days; a disabled alarm uses the same choice with dimmed colors.
                    alarmChoiceImageView.setImageResource(alarm.getAlarmDayOfWeek() == 127 ? R.drawable.ic_alarm_all_enabled : R.drawable.ic_alarm_notall_enabled);
                } else {
                    alarmEnableImageView.setImageResource(R.drawable.ic_alarm_off);
                    alarmView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_dark));
                    alarmNameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_lighter));
                    alarmTimeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_lighter));
                    alarmChoiceImageView.setImageResource(alarm.getAlarmDayOfWeek() == 127 ? R.drawable.ic_alarm_all_disabled : R.drawable.ic_alarm_notall_disabled);
                }

                // Click listener
                alarmView.setOnClickListener(onAlarmClickListener);

                // Tag view
                alarmView.setTag(alarm.getAlarmId());
            }
        }

        public void setAlarm(Alarm alarm) {
            this.alarm = alarm;
        }

        public void setTimeFormat(boolean isAMPM) {
            this.isAMPM = isAMPM;
        }

        public void setOnAlarmClickListener(View.OnClickListener onAlarmClickListener) {
            this.onAlarmClickListener = onAlarmClickListener;
        }
    }
}
