/*
 * Shows and edits how a Bluetooth device signals four kinds of phone notifications: a master
 * switch plus one four-way choice per type (buzzer, vibrate, both, none). The choices start from a
 * NotificationSettings passed in the arguments, and any edit re-enables the synchronize button. A
 * click snapshots the screen into nsWriting, encodes it with ServiceWriter and sends it as a
 * CommandWrite through the bound BluetoothService. A local broadcast carrying the written flag
 * then saves that snapshot and hands it to the service. onResume registers the receiver and binds
 * the service, and onPause undoes both and drops any pending write, so writes only complete while
 * the fragment is resumed.
 */
package com.fenriro.b55.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.NotificationSettings;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.elements.SegmentedGroup;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

public class NotificationSettingsFragment extends Fragment {

    /**
     * The view fields below are assigned in onCreateView and are used by the listeners and
     * helpers, so none of them may run before the view exists.
     */
    private SwitchCompat enableSwitchCompat;
    private TextView enableTextView;
    private SynchronizeButton synchronizeButton;
    private FrameLayout overlayLayout;
    private LinearLayout notificationsLayout;
    /**
     * Row i shows notificationType[i] and owns segmentedGroups[i], but the helpers index rows by
     * Constants.NOTIFICATION_* values, so those values must match positions in this array.
     */
    private final int[] notificationType = {R.string.notification_type_call, R.string.notification_type_message,
                                        R.string.notification_type_email, R.string.notification_type_meeting};
    /**
     * Same length as notificationType, with one slot per row, filled in onCreateView.
     */
    private final SegmentedGroup[] segmentedGroups = new SegmentedGroup[notificationType.length];

    /**
     * True from a send that requestCommand accepted until the written broadcast arrives or onPause
     * runs; while true, synchronize clicks do nothing.
     */
    private boolean isWriting = false;
    /**
     * Settings as sent by the last accepted click; the receiver saves this copy rather than
     * rereading the widgets, which may have changed meanwhile.
     */
    private NotificationSettings nsWriting;

    private BluetoothServiceConnection bluetoothServiceConnection;

    /**
     * Matched in onRequestPermissionsResult so results for other requests are ignored.
     */
    private static final int PERM_REQUEST_CODE = 42;

    /**
     * Given to BluetoothServiceConnection at creation, so it runs once the service can be reached
     * and asks the device to start sending notifications.
     */
    private final Handler bindingCompleteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // enable notifications reception
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriro.FENRIRO_GSS_NOTIFY,
                                                                                                true));
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });

    /**
     * Shared by all sixteen radio buttons. Changing a radio choice fires it twice, once unchecked
     * for the old button and once checked for the new one. Only checking buzzer, vibrate or both
     * in the call row goes on to the permission check. Example: picking vibrate in the message row
     * just enables the synchronize button.
     */
    private final CompoundButton.OnCheckedChangeListener buzzerCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Relies on each radio button being a direct child of its SegmentedGroup; the tag read
            // next comes from that parent.
            SegmentedGroup segmentedGroup = (SegmentedGroup)buttonView.getParent();

            // The tag is the row title string set in onCreateView, so only the call row passes
            // this test.
            if (!segmentedGroup.getTag().equals(getString(R.string.notification_type_call))
                    || buttonView.getId() == R.id.notification_button_none
                    || !isChecked) {
                enableSynchronizeButton(true);
                return;
            }

            // && binds tighter than ||, so this asks when phone state is missing, or when contacts
            // and call log are both missing.
            if (ContextCompat.checkSelfPermission(getActivity()
                    , Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity()
                    , Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity()
                    , Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                // The synchronize button is left as it was; onRequestPermissionsResult either
                // enables it or sets the call row back to none.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                                                Manifest.permission.READ_CONTACTS,
                                                Manifest.permission.READ_CALL_LOG},
                PERM_REQUEST_CODE);
            } else {
                enableSynchronizeButton(true);
            }
        }
    };

    /**
     * Recolours the titles and allows a sync. updateDisplay detaches it while setting the switch,
     * so restoring saved settings does not mark the screen as edited.
     */
    private final CompoundButton.OnCheckedChangeListener enableCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            enableNotification(isChecked);
            enableSynchronizeButton(true);
        }
    };

    /**
     * Registered only between onResume and onPause, so its getActivity() and service calls happen
     * while the fragment is resumed.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The written flag is tested before the action, so any received intent carrying it
            // counts as write completion. Preferences and the service both get nsWriting, the
            // snapshot that was sent.
            if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false)) {
                isWriting = false;
                synchronizeButton.stopAnimation(overlayLayout);

                // save preferences and send settings to bluetooth service
                Utils.saveNotificationPreference(getActivity(), nsWriting);
                bluetoothServiceConnection.getBluetoothService().setNotificationSettings(nsWriting);
            } else if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) {
                ActiveMenu activeMenu = (ActiveMenu)intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);

                if (activeMenu.isNotificationSettingsActive()) {
                    Intent dashboardAct = new Intent(getActivity(), DashboardActivity.class);
                    dashboardAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(dashboardAct);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notificationssettings, container, false);

        // Created here but bound in onResume and unbound in onPause, so the same connection object
        // is reused across resumes.
        bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), bindingCompleteHandler);

        // Runs each time the view is created, so the access dialog comes back until the listener
        // is turned on.
        displayAndroidNotificationSettings();

        enableSwitchCompat = (SwitchCompat) view.findViewById(R.id.notification_switchcompat_enable);
        synchronizeButton = (SynchronizeButton) view.findViewById(R.id.button_synchronization);
        overlayLayout = (FrameLayout) view.findViewById(R.id.layout_overlay);
        notificationsLayout = (LinearLayout)view.findViewById(R.id.notification_layout_notifications);
        enableTextView = (TextView)view.findViewById(R.id.notification_textview_enabled);

        // parse all alarm options (call, message, etc.)
        for (int i = 0; i < notificationType.length; ++i) {
            // container is used only for layout parameters; the row is attached by addView below.
            View v = inflater.inflate(R.layout.layout_notification, container, false);

            // set title and button group tag
            ((TextView)v.findViewById(R.id.notification_textview_title)).setText(getString(notificationType[i]));
            segmentedGroups[i] = (SegmentedGroup)v.findViewById(R.id.notification_segmentedgroup_alarmtype);
            // This tag is what buzzerCheckListener compares to tell the call row apart.
            segmentedGroups[i].setTag(getString(notificationType[i]));

            // register buttons checked change listener
            for (int j = 0; j < 4; ++j) {
                ((RadioButton) segmentedGroups[i].findViewById(R.id.notification_button_buzzer)).setOnCheckedChangeListener(buzzerCheckListener);
                ((RadioButton) segmentedGroups[i].findViewById(R.id.notification_button_vibrate)).setOnCheckedChangeListener(buzzerCheckListener);
                ((RadioButton) segmentedGroups[i].findViewById(R.id.notification_button_both)).setOnCheckedChangeListener(buzzerCheckListener);
                ((RadioButton) segmentedGroups[i].findViewById(R.id.notification_button_none)).setOnCheckedChangeListener(buzzerCheckListener);
            }

            // Rows are added in notificationType order, which enableNotification relies on only in
            // that it visits every child.
            notificationsLayout.addView(v);
        }

        // update display if settings provided through bundle
        Bundle bundle = getArguments();
        // Without arguments, the rows keep the layout's defaults, and the button keeps its layout
        // state until the first edit.
        if (bundle != null) {
            NotificationSettings notificationSettings = (NotificationSettings) bundle.getSerializable(Constants.EXTRA_NOTIFICATIONSETTINGS);

            if (notificationSettings != null) {
                // The radio listeners are already attached at this point, so restoring a call
                // choice of buzzer, vibrate or both can itself prompt for permissions.
                updateDisplay(notificationSettings);
            }
        }

        // set action when clicking on synchronize button
        synchronizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check that no writing in progress
                if (!isWriting) {

                    // create notification settings
                    nsWriting = getNotificationSettings();

                    // Values go in the order enabled, call, message, email, calendar; the
                    // encoder's byte layout lives in ServiceWriter.
                    byte[] data = ServiceWriter.getDataForNotificationSettings(nsWriting.isEnabled(), nsWriting.getCallAlarmType(),
                            nsWriting.getMessageAlarmType(), nsWriting.getEmailAlarmType(),
                            nsWriting.getCalendarAlarmType());

                    // requestCommand's result gates the animation; isWriting is cleared only by
                    // the write-completed broadcast or onPause, so later clicks are ignored until
                    // then.
                    isWriting = bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_NOTIFICATION_SETTINGS,
                            data));

                    if (isWriting) {
                        synchronizeButton.startAnimation(overlayLayout);
                    } else {
                        // A refused command is treated as a lost connection: the user is told, and
                        // a reconnect starts.
                        Utils.displayConnectionErrorMessage(getActivity());

                        // reconnect to device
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

        // register broadcast receiver to receive messages
        IntentFilter filter = new IntentFilter();
        // The receiver also treats any matching intent carrying EXTRA_WRITED as write completion,
        // whatever its action.
        filter.addAction(BluetoothService.ACTION_NOTIFICATION_SETTINGS);
        filter.addAction(BluetoothService.ACTION_ACTIVEMENU);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, filter);

        // BIND_AUTO_CREATE starts the service if needed; the connection then reports through
        // bindingCompleteHandler.
        getActivity().bindService(new Intent(getActivity(), BluetoothService.class), bluetoothServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // unbind service
        getActivity().unbindService(bluetoothServiceConnection);

        // unregister broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothBroadcastReceiver);
        // A write confirmation that comes while the receiver is off is never seen, so a pending
        // write is not waited for any longer.
        isWriting = false;
        synchronizeButton.stopAnimation(overlayLayout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Any other code belongs to another request and changes nothing.
        if (requestCode != PERM_REQUEST_CODE) {
            return;
        }

        // Only the first two results are checked, READ_PHONE_STATE and READ_CONTACTS in request
        // order. A cancelled request gives an empty array and falls to the else branch.
        if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            enableSynchronizeButton(true);
        } else {
            // Checking none fires buzzerCheckListener on the none button, which enables the
            // synchronize button. Example: phone state granted but contacts denied resets the call
            // row to none.
            segmentedGroups[Constants.NOTIFICATION_CALL].check(R.id.notification_button_none);
        }
    }

    private void displayAndroidNotificationSettings() {
        // This secure setting lists the enabled notification listener components; null means none
        // are set.
        String enabledNotificationListeners = Settings.Secure.getString(getActivity().getContentResolver(),
                "enabled_notification_listeners");

        String packageName = getActivity().getPackageName();

        // check to see if the enabledNotificationListeners String contains our
        // package name
        if (enabledNotificationListeners == null || !enabledNotificationListeners.contains(packageName)) {

            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(getString(R.string.notification_security_title),
                    getString(R.string.notification_security_message));

            FragmentManager fm = getActivity().getSupportFragmentManager();

            dialog.setPositiveButton(getString(R.string.notification_security_positive), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the system screen where the user can grant notification access; the
                    // fragment does not wait for a result.
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    dialog.dismiss();
                }
            });

            dialog.setNegativeButton(getString(R.string.notification_security_negative), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show(fm, null);
        }
    }

    /**
     * Reads the current widget state into a new object each time, so later edits never alter a
     * snapshot already sent. Example: switch on, call both, others none gives (true, BOTH,
     * NONE_OR_VIBBUZ, NONE_OR_VIBBUZ, NONE_OR_VIBBUZ).
     */
    private NotificationSettings getNotificationSettings() {

        // enabled
        boolean enabled = enableSwitchCompat.isChecked();

        // call alarm type
        int callAlarmType = getAlarmType(Constants.NOTIFICATION_CALL);

        // message alarm type
        int messageAlarmType = getAlarmType(Constants.NOTIFICATION_MESSAGE);

        // email alarm type
        int emailAlarmType = getAlarmType(Constants.NOTIFICATION_EMAIL);

        // meeting alarm type
        int calendarAlarmType = getAlarmType(Constants.NOTIFICATION_CALENDAR);

        return new NotificationSettings(enabled, callAlarmType, messageAlarmType,
                emailAlarmType, calendarAlarmType);
    }

    // 0 = vibrate, 1 = sound, 2 = vibrate and sound, 3 = none
    private int getAlarmType(int index) {

        // Buttons are tested in the order buzzer, vibrate, both; if none of those is checked,
        // including when nothing is checked, the result is BUZZER_NONE_OR_VIBBUZ.
        SegmentedGroup segmentedGroup = segmentedGroups[index];

        if (((RadioButton)segmentedGroup.findViewById(R.id.notification_button_buzzer)).isChecked()) {
            return Constants.BUZZER_BUZZER;
        } else if  (((RadioButton)segmentedGroup.findViewById(R.id.notification_button_vibrate)).isChecked()) {
            return Constants.BUZZER_VIBRATE;
        } else if (((RadioButton)segmentedGroup.findViewById(R.id.notification_button_both)).isChecked()) {
            return Constants.BUZZER_BOTH;
        } else {
            return Constants.BUZZER_NONE_OR_VIBBUZ;
        }
    }

    /**
     * Reverse of getAlarmType. A value outside the four constants leaves the row as it is.
     */
    private void updateAlarmType(int index, int alarmType) {

        SegmentedGroup segmentedGroup = segmentedGroups[index];

        // set selection
        switch (alarmType) {
            // Each setChecked fires buzzerCheckListener, which can enable the synchronize button
            // or ask for permissions.
            case Constants.BUZZER_VIBRATE:
                ((RadioButton)segmentedGroup.findViewById(R.id.notification_button_vibrate)).setChecked(true);
                break;
            case Constants.BUZZER_BUZZER:
                ((RadioButton)segmentedGroup.findViewById(R.id.notification_button_buzzer)).setChecked(true);
                break;
            case Constants.BUZZER_BOTH:
                ((RadioButton)segmentedGroup.findViewById(R.id.notification_button_both)).setChecked(true);
                break;
            case Constants.BUZZER_NONE_OR_VIBBUZ:
                ((RadioButton)segmentedGroup.findViewById(R.id.notification_button_none)).setChecked(true);
                break;
            default:
                break;
        }
    }

    private void updateDisplay(NotificationSettings notificationSettings) {

        // go silent on change here (would call other listeners if not set to null)
        enableSwitchCompat.setOnCheckedChangeListener(null);

        enableSwitchCompat.setChecked(notificationSettings.isEnabled());

        // restore listener
        enableSwitchCompat.setOnCheckedChangeListener(enableCheckListener);

        // enable or not notification
        enableNotification(notificationSettings.isEnabled());

        // update alarm types
        updateAlarmType(Constants.NOTIFICATION_CALL, notificationSettings.getCallAlarmType());
        updateAlarmType(Constants.NOTIFICATION_MESSAGE, notificationSettings.getMessageAlarmType());
        updateAlarmType(Constants.NOTIFICATION_EMAIL, notificationSettings.getEmailAlarmType());
        updateAlarmType(Constants.NOTIFICATION_CALENDAR, notificationSettings.getCalendarAlarmType());

        // disable synchronize button
        enableSynchronizeButton(false);
    }

    /**
     * Only recolours the titles and the enabled label; the radio buttons stay usable whether the
     * switch is on or off.
     */
    private void enableNotification(boolean enable) {

        // set color corresponding to notification enabled
        int color = ContextCompat.getColor(getActivity(), enable ? android.R.color.white : R.color.gray_light);

        // set titles color contained in all the layouts
        for (int i = 0; i < notificationsLayout.getChildCount(); ++i) {
            // Each child is one row inflated in onCreateView, so this finds that row's title.
            View v = notificationsLayout.getChildAt(i).findViewById(R.id.notification_textview_title);

            if (v.getId() == R.id.notification_textview_title) {
                ((TextView)v).setTextColor(color);
            }
        }

        enableTextView.setTextColor(color);
    }

    private void enableSynchronizeButton(boolean enable) {
        synchronizeButton.setEnabled(enable);
    }
}
