/*
 * Edits racing settings received under the "EXTRA_RACING_SETTINGS" argument, namely the race
 * hand-park switch and the lap length, and writes them to the device through BluetoothService.
 * Each change updates the in-memory RacingSettings and enables the synchronize button. A tap on
 * that button builds the command bytes and requests a write, running the overlay animation while
 * the write is pending. onResume registers for ACTION_RACING_SETTINGS broadcasts and binds the
 * service, and onPause undoes both and drops any pending write. A broadcast flagged as written
 * stops the animation and hands the settings to the service.
 */
package com.fenriro.b55.ui.race.settings;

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
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.RacingSettings;
import com.fenriro.b55.ui.elements.KMDialogFragment;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.utils.Utils;

public class RaceSettingsFragment extends Fragment
{
    /**
     * Stays null when the argument is missing, in which case the activity is finished before any
     * listener is set.
     */
    private RacingSettings racingSettings;
    private SwitchCompat handParkSwitchCompat;
    private TextView lapLengthTextView;
    private FrameLayout overlayLayout;
    private SynchronizeButton synchronizeButton;
    private BluetoothServiceConnection bluetoothServiceConnection;
    /**
     * True from an accepted write request until a write confirmation or onPause.
     */
    private boolean isWriting = false;

    public RaceSettingsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_race_settings, container, false);
        // Created with a null second argument; the service is bound to it only in onResume.
        bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), null);
        lapLengthTextView = (TextView) rootView.findViewById(R.id.race_settings_textview_laplength);
        handParkSwitchCompat = (SwitchCompat) rootView.findViewById(R.id.race_settings_switchcompat_handpark);
        synchronizeButton = (SynchronizeButton) rootView.findViewById(R.id.button_synchronization);
        overlayLayout = (FrameLayout) rootView.findViewById(R.id.layout_overlay);
        Bundle args = getArguments();
        if (args != null)
        {
            racingSettings = (RacingSettings) args.getSerializable("EXTRA_RACING_SETTINGS");
        }
        // Without settings nothing can be shown, so the host closes and the bare layout is
        // returned.
        if (racingSettings == null)
        {
            getActivity().finish();
            return rootView;
        }
        handParkSwitchCompat.setChecked(racingSettings.isRaceHandPark());
        // The length is divided by 1000 for display, so 5000 is shown as 5.000.
        setRaceLength((float) racingSettings.getRaceLength() / 1000, racingSettings.isLengthInMiles());
        handParkSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                racingSettings.setRaceHandPark(isChecked);
                enableSynchronizeButton(true);
            }
        });
        lapLengthTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                long lapLength = racingSettings.getRaceLength();
                KMDialogFragment dialogFragment = KMDialogFragment.newInstance(lapLength, racingSettings.isLengthInMiles() ? KMDialogFragment.UNIT_MI : KMDialogFragment.UNIT_KM, 0, 99999);
                dialogFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "laplength");
            }
        });
        synchronizeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // isWriting blocks a second write while one is pending. A successful write
                // broadcast clears it, or onPause.
                if (!isWriting)
                {
                    // All five values go into one command, including the rally settings that this
                    // screen never changes, so those are sent as received.
                    byte[] setBytes = ServiceWriter.getDataForRacingSettingsCommand(racingSettings.isRaceHandPark(), racingSettings.isRallyHandPark(), racingSettings.isLengthInMiles(), racingSettings.isRegRallyHandPark(), racingSettings.getRaceLength());
                    // A false result means the request was not accepted; the user sees a
                    // connection error and a reconnect is started.
                    isWriting = bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_RACING_SETTINGS, setBytes));
                    if (isWriting)
                    {
                        synchronizeButton.startAnimation(overlayLayout);
                    }
                    else
                    {
                        Utils.displayConnectionErrorMessage(getActivity());
                        bluetoothServiceConnection.startConnection();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.ACTION_RACING_SETTINGS);
        // The receiver is registered before the bind, so it is already listening when a write can
        // be requested.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, filter);
        Intent bluetoothServiceIntent = new Intent(getActivity(), BluetoothService.class);
        getActivity().bindService(bluetoothServiceIntent, bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().unbindService(bluetoothServiceConnection);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothBroadcastReceiver);
        // A write confirmation that comes while the receiver is off is never seen, so a pending
        // write is not waited for any longer.
        isWriting = false;
        synchronizeButton.stopAnimation(overlayLayout);
    }

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // An intent without this extra counts as not written and leaves the write pending.
            boolean isWritten = intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false);
            if (isWritten)
            {
                isWriting = false;
                synchronizeButton.stopAnimation(overlayLayout);
                // The service gets the new settings only after the device confirms the write.
                bluetoothServiceConnection.getBluetoothService().setRacingSettings(racingSettings);
            }
        }
    };

    /**
     * Formats the length with the resource format and appends the km or mi unit text.
     */
    private void setRaceLength(float length, boolean miles)
    {
        lapLengthTextView.setText(String.format(getString(R.string.formatter_three_decimals), length) + " " + getString(miles ? R.string.race_length_unit_mi : R.string.race_length_unit_km));
    }

    /**
     * Called by the host activity with the dialog result; the value is kept only in memory until
     * the user synchronizes.
     */
    public void updateLapLength(int length, boolean miles)
    {
        racingSettings.setRaceLength(length);
        racingSettings.setLengthInMiles(miles);
        setRaceLength((float) length / 1000, miles);
        enableSynchronizeButton(true);
    }

    /**
     * In the code shown this is always called with true, after a setting changes.
     */
    private void enableSynchronizeButton(boolean enabled)
    {
        synchronizeButton.setEnabled(enabled);
    }
}
