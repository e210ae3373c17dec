/*
 * Shows a watch's chrono-add settings (a tachymeter value of up to three digits and a distance
 * unit), reads them from the device and writes them back through a bound BluetoothService.
 * onCreateView builds the views and opens a progress dialog. onStart registers a local broadcast
 * receiver and binds the service, and bindingCompleteHandler then requests a read of
 * FENRIRO_CHRONOADD. The receiver fills the fields from the result and closes the dialog. Editing
 * either field enables the synchronize button, which encodes both values and requests a write. The
 * isWriting flag is shared by the button, the receiver and onStop, and it blocks further writes
 * until a confirmation arrives or the fragment stops.
 */
package com.fenriro.b55.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.ChronoAdd;
import com.fenriro.b55.entities.CommandRead;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.ui.adapter.UnitDistanceAdapter;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChronoAddSettingsFragment extends Fragment {

    /**
     * Created and shown in onCreateView, and dismissed here only when a ChronoAdd read result
     * arrives. Otherwise it stays up until its own timeout.
     */
    private MyProgressDialog progressDialog;

    private BluetoothServiceConnection bluetoothServiceConnection;

    private FrameLayout overlayLayout;
    private TextView tachymeterTextView;
    private ListView unitDistanceListView;
    private SynchronizeButton synchronizeButton;

    /**
     * Set from the result of a write request and cleared by the write confirmation or by onStop.
     * While it is true, synchronize presses do nothing.
     */
    private boolean isWriting = false;

    /**
     * With no Looper given, the handler runs on the thread that creates the fragment. Its callback
     * asks the bound service for the current chrono-add values, so getBluetoothService must
     * already return the service when the connection posts to this handler.
     */
    private final Handler bindingCompleteHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandRead(CharFenriroExtended.FENRIRO_CHRONOADD));
            // Returning false lets Handler.handleMessage run as well, and the base Handler's
            // version does nothing.
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_chrono_add_settings, container, false);

        // Shown before binding starts, so the screen waits until the first read result fills the
        // fields.
        progressDialog = new MyProgressDialog(getActivity(), R.string.general_waiting_retrieving, Constants.PROGRESSDIALOG_TIMEOUT);
        progressDialog.show();

        // The connection is only created here. onStart binds it and onStop unbinds it.
        bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), bindingCompleteHandler);

        tachymeterTextView = (TextView)rootView.findViewById(R.id.chronoadd_textview_tachymeter);
        unitDistanceListView = (ListView)rootView.findViewById(R.id.chronoadd_list_unitdistance);
        synchronizeButton = (SynchronizeButton)rootView.findViewById(R.id.button_synchronization);
        overlayLayout = (FrameLayout)rootView.findViewById(R.id.layout_overlay);

        // Unités de distance
        Map<String, String> entryMeter = new HashMap<>();
        entryMeter.put(Constants.DISTANCE_UNIT_DESCRIPTION, getString(R.string.chronoadd_distance_meter_description));
        entryMeter.put(Constants.DISTANCE_UNIT_VALUE, getString(R.string.chronoadd_distance_meter_value));
        Map<String, String> entryKilometer = new HashMap<>();
        entryKilometer.put(Constants.DISTANCE_UNIT_DESCRIPTION, getString(R.string.chronoadd_distance_kilometer_description));
        entryKilometer.put(Constants.DISTANCE_UNIT_VALUE, getString(R.string.chronoadd_distance_kilometer_value));
        Map<String, String> entryFoot = new HashMap<>();
        entryFoot.put(Constants.DISTANCE_UNIT_DESCRIPTION, getString(R.string.chronoadd_distance_foot_description));
        entryFoot.put(Constants.DISTANCE_UNIT_VALUE, getString(R.string.chronoadd_distance_foot_value));
        Map<String, String> entryYard = new HashMap<>();
        entryYard.put(Constants.DISTANCE_UNIT_DESCRIPTION, getString(R.string.chronoadd_distance_yard_description));
        entryYard.put(Constants.DISTANCE_UNIT_VALUE, getString(R.string.chronoadd_distance_yard_value));
        Map<String, String> entryMile = new HashMap<>();
        entryMile.put(Constants.DISTANCE_UNIT_DESCRIPTION, getString(R.string.chronoadd_distance_mile_description));
        entryMile.put(Constants.DISTANCE_UNIT_VALUE, getString(R.string.chronoadd_distance_mile_value));
        Map<String, String> entryNautical = new HashMap<>();
        entryNautical.put(Constants.DISTANCE_UNIT_DESCRIPTION, getString(R.string.chronoadd_distance_nautical_description));
        entryNautical.put(Constants.DISTANCE_UNIT_VALUE, getString(R.string.chronoadd_distance_nautical_value));

        // List order is the unit encoding. The checked position is sent to the device, and the
        // device's unit index is checked back into the list: meter 0, kilometer 1, foot 2, yard 3,
        // mile 4, nautical 5. Reordering these entries changes what is written and read.
        List<Map<String, String>> entries = new ArrayList<>();
        entries.add(entryMeter);
        entries.add(entryKilometer);
        entries.add(entryFoot);
        entries.add(entryYard);
        entries.add(entryMile);
        entries.add(entryNautical);

        UnitDistanceAdapter listUnitDistanceAdapter = new UnitDistanceAdapter(
                getActivity(),
                entries,
                R.layout.listitem_unitdistance,
                new String[] {
                        Constants.DISTANCE_UNIT_DESCRIPTION,
                        Constants.DISTANCE_UNIT_VALUE
                },
                new int[] {
                        R.id.unitdistance_textview_description,
                        R.id.unitdistance_textview_value
                }
        );

        unitDistanceListView.setAdapter(listUnitDistanceAdapter);
        // Single choice keeps at most one unit checked, so getCheckedItemPosition has one answer.
        // It is ListView.INVALID_POSITION (-1) when nothing is checked.
        unitDistanceListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        unitDistanceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Any click enables sync, even on the unit that is already checked.
                enableSynchronizeButton(true);
            }
        });

        rootView.findViewById(R.id.chronoadd_textview_tachymeter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Création de la boîte de dialogue contenant le picker
                final Dialog dialog = new Dialog(ChronoAddSettingsFragment.this.getActivity());
                dialog.setContentView(R.layout.numberpicker_3);

                // Récupération de la valeur actuelle à traiter
                int valBrut = Integer.parseInt(ChronoAddSettingsFragment.this.tachymeterTextView.getText().toString());
                // Zero-pads to three characters, so 60 becomes "060" and the three pickers start
                // at 0, 6 and 0. The substrings below read only the first three characters.
                String val = String.format("%03d", valBrut);

                // Récupération des composants
                final NumberPicker picker0 = (NumberPicker)dialog.findViewById(R.id.numberpicker_value_0);
                final NumberPicker picker1 = (NumberPicker)dialog.findViewById(R.id.numberpicker_value_1);
                final NumberPicker picker2 = (NumberPicker)dialog.findViewById(R.id.numberpicker_value_2);
                // The font asset is loaded again each time the dialog opens.
                Typeface typeFace = Typeface.createFromAsset(ChronoAddSettingsFragment.this.getActivity().getAssets(), "fonts/Digital-7.ttf");

                picker0.setTypeface(typeFace);
                picker0.setMinValue(0);
                picker0.setMaxValue(9);
                picker0.setValue(Integer.parseInt(val.substring(0, 1)));
                picker0.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                picker1.setTypeface(typeFace);
                picker1.setMinValue(0);
                picker1.setMaxValue(9);
                picker1.setValue(Integer.parseInt(val.substring(1, 2)));
                picker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                picker2.setTypeface(typeFace);
                picker2.setMinValue(0);
                picker2.setMaxValue(9);
                picker2.setValue(Integer.parseInt(val.substring(2, 3)));
                picker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                // Ok pour sauvegarder les donnés
                dialog.findViewById(R.id.numberpicker_button_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Joins the three digits in order, so 0, 6, 0 gives "060".
                        String value = "" + picker0.getValue() + picker1.getValue() + picker2.getValue();
                        // Strip leading zeros, keeping at least one digit
                        value = value.replaceFirst("^0+(?!$)", "");
                        // For example, "060" becomes "60" and "000" becomes "0", so later parsing
                        // always finds at least one digit.
                        ChronoAddSettingsFragment.this.tachymeterTextView.setText(value);
                        dialog.dismiss();
                        // Enabled even when the chosen digits equal the previous value.
                        enableSynchronizeButton(true);
                    }
                });

                dialog.show();
            }
        });

        synchronizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores presses while a write is pending. Only the EXTRA_WRITED broadcast, or
                // onStop, sets isWriting back to false.
                if (!isWriting) {
                    // The unit argument is the list position. It is -1 if no unit has been checked
                    // yet.
                    byte[] data =
                            ServiceWriter.getDataForChronoAdd(
                                    Integer.parseInt(
                                            tachymeterTextView.getText().toString()
                                    ),
                                    unitDistanceListView.getCheckedItemPosition()
                            );

                    // The boolean from requestCommand is taken as "write is pending". False means
                    // the request was not accepted.
                    isWriting = bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_CHRONOADD, data));
                    if (isWriting) {
                        // The animation runs over the overlay until the receiver or onStop stops
                        // it.
                        synchronizeButton.startAnimation(overlayLayout);
                    } else {
                        Utils.displayConnectionErrorMessage(getActivity());
                        // isWriting stays false here, so the next press tries the write again
                        // after reconnecting.
                        bluetoothServiceConnection.startConnection();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only ACTION_CHRONOADD broadcasts reach the receiver, carrying either read data or a
        // write confirmation.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothService.ACTION_CHRONOADD);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, intentFilter);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection's handler then
        // triggers the read request.
        getActivity().bindService(
                new Intent(getActivity(), BluetoothService.class),
                bluetoothServiceConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the bind in onStart. Unbinding a connection that is not bound throws
        // IllegalArgumentException.
        getActivity().unbindService(bluetoothServiceConnection);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothBroadcastReceiver);
        // A write confirmation that comes while the receiver is off is never seen, so a pending
        // write is not waited for any longer.
        isWriting = false;
        // Stops the animation so the overlay is not left running while a write is no longer
        // awaited.
        synchronizeButton.stopAnimation(overlayLayout);
    }

    private void enableSynchronizeButton(boolean enabled) {
        synchronizeButton.setEnabled(enabled);
    }

    /**
     * Runs on the main thread, as LocalBroadcastManager delivers there, so it touches the views
     * directly.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EXTRA_WRITED counts as false, so every other broadcast is handled as a
            // read result.
            if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false)) {
                isWriting = false;
                synchronizeButton.stopAnimation(overlayLayout);
                bluetoothServiceConnection.getBluetoothService().resetChronoAdd();
            } else {
                // If the broadcast lacks a ChronoAdd, nothing changes and the progress dialog
                // stays open.
                ChronoAdd chronoAdd = (ChronoAdd) intent.getSerializableExtra(BluetoothService.EXTRA_CHRONOADD);
                if (chronoAdd != null) {
                    tachymeterTextView.setText(String.valueOf(chronoAdd.getTachymeter()));
                    // The device's unit index is used as the list position, following the entry
                    // order built in onCreateView.
                    unitDistanceListView.setItemChecked(chronoAdd.getUnitDistance(), true);
                    bluetoothServiceConnection.getBluetoothService().resetChronoAdd();
                    // Disabled because the fields now match the device, so there is nothing to
                    // synchronize until the user edits them.
                    enableSynchronizeButton(false);
                    progressDialog.dismiss();
                }
            }
        }
    };

}
