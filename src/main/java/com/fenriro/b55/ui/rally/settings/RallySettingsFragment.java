/*
 * Lets the user toggle the rally hand-park option and send the full racing settings to the watch
 * through the bound Bluetooth service. The RacingSettings object comes serialized in the
 * arguments. The switch edits it in place, and the synchronize button encodes every field of it
 * into one racing-settings write. isWriting blocks further sends from a successful request until
 * either a write-confirmed broadcast on ACTION_RACING_SETTINGS or onPause. The receiver
 * registration and the service binding are made in onResume and undone in onPause.
 */
package com.fenriro.b55.ui.rally.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.RacingSettings;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.utils.Utils;

//------------------------------------------------------------------------------
// RALLY SETTINGS FRAGMENT
//------------------------------------------------------------------------------

public class RallySettingsFragment extends Fragment {

    // View
    private SwitchCompat handParkSwitchCompat;
    /**
     * Its animation covers overlayLayout while a write is pending and stops when the write is
     * confirmed or the fragment pauses.
     */
    private SynchronizeButton synchronizeButton;
    /**
     * The overlay handed to the button's start and stop animation calls.
     */
    private FrameLayout overlayLayout;

    // Variable
    private boolean isWriting = false;

    // Service
    private BluetoothServiceConnection bluetoothServiceConnection;

    // Data
    private RacingSettings racingSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // View
        View fragmentView = inflater.inflate(R.layout.fragment_rally_settings, container, false);

        // Service Connection
        bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), null);

        // View
        handParkSwitchCompat = (SwitchCompat) fragmentView.findViewById(R.id.rally_settings_switchcompat_handpark);
        synchronizeButton = (SynchronizeButton) fragmentView.findViewById(R.id.button_synchronization);
        overlayLayout = (FrameLayout) fragmentView.findViewById(R.id.layout_overlay);

        // These are the hosting activity's intent extras, set as arguments before the fragment was
        // added.
        Bundle extras = getArguments();

        // Extras
        if (extras != null) {
            racingSettings = (RacingSettings) extras.getSerializable("EXTRA_RACING_SETTINGS");
        }

        // Covers both absent arguments and arguments without an EXTRA_RACING_SETTINGS value.
        if (racingSettings == null) {
            // The view is still returned below, but without listeners, while the activity
            // finishes.
            getActivity().finish();
        } else {

            // View
            handParkSwitchCompat.setChecked(racingSettings.isRallyHandPark());
            handParkSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the in-memory object changes here. Nothing reaches the watch until
                    // synchronize is pressed.
                    racingSettings.setRallyHandPark(isChecked);
                    // Enables the button after each toggle, so the changed value can be sent.
                    enableSynchronizeButton(true);
                }
            });
            synchronizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Blocks a second command while one is in flight. The flag is cleared by the
                    // write-confirmation broadcast, or on pause, once that can no longer arrive.
                    if (!isWriting) {

                        // Send command
                        byte[] data = ServiceWriter.getDataForRacingSettingsCommand(racingSettings.isRaceHandPark(),
                                racingSettings.isRallyHandPark(),
                                racingSettings.isLengthInMiles(),
                                racingSettings.isRegRallyHandPark(),
                                racingSettings.getRaceLength());

                        // requestCommand's result is stored as the in-flight flag, so a refused
                        // request leaves the button usable for another attempt.
                        isWriting = bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_SETTINGS, data));

                        if (isWriting) {
                            // The overlay animation runs until the confirmation broadcast or
                            // onPause stops it.
                            synchronizeButton.startAnimation(overlayLayout);
                        } else {
                            // On refusal, an error is shown and a new connection attempt is
                            // started, and isWriting stays false.
                            Utils.displayConnectionErrorMessage(getActivity());
                            bluetoothServiceConnection.startConnection();
                        }
                    }
                }
            });
        }

        return fragmentView;
    }

    //------------------------------------------------------------------------------
    // BLUETOOTH BROADCAST
    //------------------------------------------------------------------------------

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts on this action without a true EXTRA_WRITED are ignored, so the animation
            // keeps running until a confirmed write arrives.
            if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false)) {

                // After confirmation, the service is given the edited settings object, so its copy
                // matches what the watch now holds.
                isWriting = false;
                synchronizeButton.stopAnimation(overlayLayout);

                // Update
                bluetoothServiceConnection.getBluetoothService().setRacingSettings(racingSettings);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_RACING_SETTINGS);
        // The registration uses the local broadcast manager and must stay paired with the
        // unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, intentFilter);

        // Service
        getActivity().bindService(new Intent(getActivity(), BluetoothService.class), bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Service
        getActivity().unbindService(bluetoothServiceConnection);
        // Unregistering here mirrors onResume. Without it, each resume would register the same
        // receiver again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothBroadcastReceiver);
        // A write confirmation that comes while the receiver is off is never seen, so a pending
        // write is not waited for any longer.
        isWriting = false;
        // Stops the overlay animation, so it is not left running when the fragment resumes.
        synchronizeButton.stopAnimation(overlayLayout);
    }

    /**
     * Only ever called with true in this class.
     */
    private void enableSynchronizeButton(boolean enable) {
        synchronizeButton.setEnabled(enable);
    }
}
