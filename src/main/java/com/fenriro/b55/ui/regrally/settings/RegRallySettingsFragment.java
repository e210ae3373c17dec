/*
 * Lets the user toggle the regularity-rally hand-park flag and push the whole racing-settings
 * block to the device over Bluetooth. The settings arrive as a serialized argument, and the switch
 * edits them in memory. The synchronize button encodes them with ServiceWriter and requests a
 * write through the bound BluetoothService. A local broadcast for the racing-settings action
 * confirms the write; that stops the button animation and hands the settings to the service.
 * Binding and receiver registration happen in onResume and are released in onPause, so
 * confirmations are only heard while the fragment is resumed.
 */
package com.fenriro.b55.ui.regrally.settings;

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

/**
 * REGULARITY RALLY SETTINGS
 */
public class RegRallySettingsFragment extends Fragment {

    // OBJECTS
    private RacingSettings racingSettings;
    /**
     * Created in onCreateView and bound in onResume. The click handler and the receiver both call
     * getBluetoothService on it, and it starts a reconnection when a write request is refused.
     */
    private BluetoothServiceConnection bluetoothServiceConnection;

    // UI ELEMENTS
    private SwitchCompat handParkSwitchCompat;
    private SynchronizeButton synchronizeButton;
    private FrameLayout overlayLayout;
    /**
     * True from an accepted write request until a confirmation arrives or the fragment pauses.
     * While it is true, button taps send nothing.
     */
    private boolean isWriting = false;

    /**
     * Reacts to the racing-settings action. Only a true EXTRA_WRITED ends the write (or a pause, after
     * which it can no longer arrive). Until then the button keeps animating and taps are ignored.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false)) {
                isWriting = false;
                synchronizeButton.stopAnimation(overlayLayout);
                // The service gets the edited settings only here, after the device confirmed the
                // write, not when the switch is toggled.
                bluetoothServiceConnection.getBluetoothService().setRacingSettings(racingSettings);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regrally_settings, container, false);
        bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), null);

        handParkSwitchCompat = (SwitchCompat) view.findViewById(R.id.regrally_settings_switchcompat_handpark);
        synchronizeButton = (SynchronizeButton) view.findViewById(R.id.button_synchronization);
        overlayLayout = (FrameLayout) view.findViewById(R.id.layout_overlay);

        Bundle args = getArguments();
        if (args != null) {
            racingSettings = (RacingSettings) args.getSerializable("EXTRA_RACING_SETTINGS");
        }

        // With no settings there is nothing to edit, so the host activity is closed and the
        // listeners below are never attached. The views were already looked up, so onPause can
        // still call stopAnimation.
        if (racingSettings == null) {
            getActivity().finish();
            return view;
        }

        handParkSwitchCompat.setChecked(racingSettings.isRegRallyHandPark());
        handParkSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the in-memory copy changes; nothing is sent until the synchronize button is
                // tapped.
                racingSettings.setRegRallyHandPark(isChecked);
                enableSynchronizeButton(true);
            }
        });

        synchronizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isWriting) {
                    // Every write carries all five values from the same settings object. The race,
                    // rally, unit and length values received in the arguments are resent unchanged
                    // alongside the edited reg-rally flag.
                    byte[] bytes = ServiceWriter.getDataForRacingSettingsCommand(racingSettings.isRaceHandPark(),
                                                                                 racingSettings.isRallyHandPark(),
                                                                                 racingSettings.isLengthInMiles(),
                                                                                 racingSettings.isRegRallyHandPark(),
                                                                                 racingSettings.getRaceLength());

                    // The request's result becomes isWriting directly. True blocks further taps
                    // until confirmation; false leaves it clear, so the next tap tries again.
                    isWriting = bluetoothServiceConnection.getBluetoothService()
                                                          .requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_SETTINGS,
                                                                                           bytes));

                    if (isWriting) {
                        synchronizeButton.startAnimation(overlayLayout);
                    } else {
                        // On a refused request the user is told, and a new connection attempt is
                        // started.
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

        // REGISTER THE BROADCAST RECEIVER
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_RACING_SETTINGS);
        // The receiver is registered before binding and unregistered in onPause, so a confirmation
        // arriving while the fragment is resumed reaches it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, intentFilter);

        // BIND THE SERVICE
        getActivity().bindService(new Intent(getActivity(), BluetoothService.class), bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // UNBIND THE SERVICE
        getActivity().unbindService(bluetoothServiceConnection);

        // UNREGISTER THE BROADCAST RECEIVER
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothBroadcastReceiver);
        // A write confirmation that comes while the receiver is off is never seen, so a pending
        // write is not waited for any longer.
        isWriting = false;
        synchronizeButton.stopAnimation(overlayLayout);
    }

    /**
     * The switch listener is the only caller and always passes true.
     */
    private void enableSynchronizeButton(boolean enabled) {
        synchronizeButton.setEnabled(enabled);
    }


}
