/*
 * Lists nearby watches found by a BLE scan and hands the tapped one to the host. onResume starts
 * the scan and onPause stops it. Each result goes through the scan callback to addDevice, which
 * drops repeated addresses and appends a row to mDevices, the list behind the SimpleAdapter.
 * updateState redraws the spinner, status text and list from two pieces of state, mScanning and
 * mDevices. A scan ends on the timeout runnable, onPause, a scan failure or a tap on a device.
 */
package com.fenriro.b55.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Dialog scanning for watches over BLE (devices advertising the Fenriro service). A tap on a found
 * device hands its MAC address to the host, which must implement OnDeviceSelectedListener.
 * Scanning runs while the dialog is resumed, for SCAN_PERIOD at most.
 */
public class DeviceScanFragment extends DialogFragment {

    /**
     * Must be implemented by the host activity, which onAttach checks; it receives the chosen
     * device's address string.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(String device);
    }

    /**
     * Timeout in milliseconds: 10000 ms is 10 s, after which mStopScanRunnable ends the scan.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Keys of one list row: the adapter shows both values in the row's two text views, and a tap
     * reads KEY_ADDRESS back.
     */
    private static final String KEY_NAME = "NAME";
    private static final String KEY_ADDRESS = "ADDRESS";

    private OnDeviceSelectedListener mListener;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Set just before the scanner is started and cleared in stopScan; it stops startScan from
     * starting a second scan, and stopScan only calls the scanner while it is set.
     */
    private boolean mScanning = false;
    /**
     * Posts the scan timeout; it is bound to the looper of the thread that constructs the
     * fragment.
     */
    private final Handler mHandler = new Handler();

    /**
     * Backs mDevicesAdapter directly, so every change must be followed by notifyDataSetChanged. It
     * is a field, so it outlives the view.
     */
    private final List<Map<String, String>> mDevices = new ArrayList<>();
    private SimpleAdapter mDevicesAdapter;
    private ListView mDevicesListView;
    private ProgressBar mProgressBar;
    private TextView mStateTextView;

    /**
     * Runs SCAN_PERIOD after startScan unless stopScan removes it first.
     */
    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Every result goes to addDevice, which ignores repeats. A failure logs its error code and
     * ends the scan, so the UI leaves the scanning state.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Timber.e("BLE scan failed: " + errorCode);
            stopScan();
        }
    };

    public static DeviceScanFragment newInstance() {
        return new DeviceScanFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time, not later at
        // selection.
        if (context instanceof OnDeviceSelectedListener) {
            mListener = (OnDeviceSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnDeviceSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a selection after detach calls no listener.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same dialog frame as the app's other dialogs; the layout draws its own background.
        setStyle(STYLE_NO_FRAME, R.style.Fenriro_Theme_AppCompat_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devicescan, container, false);
        // Lets the layout's own background show instead of the window's.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mDevicesListView = (ListView) view.findViewById(R.id.scan_listview_devices);
        mProgressBar = (ProgressBar) view.findViewById(R.id.scan_progressbar);
        mStateTextView = (TextView) view.findViewById(R.id.scan_textview_state);

        mDevicesAdapter = new SimpleAdapter(getActivity(), mDevices, R.layout.listitem_devicescan,
                new String[] { KEY_NAME, KEY_ADDRESS },
                new int[] { R.id.scan_list_element_textview_name, R.id.scan_list_element_textview_address });
        mDevicesListView.setAdapter(mDevicesAdapter);
        mDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                // The adapter shows mDevices in list order, so the row position indexes it
                // directly.
                selectDevice(mDevices.get(position).get(KEY_ADDRESS));
            }
        });

        // Draws the initial state before any scan has run: no spinner, and the no-device text
        // while the list is empty.
        updateState();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
    }

    private void startScan() {
        if (mScanning) {
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        // Null when there is no adapter or Bluetooth is off. Since mScanning is still false and
        // the list is empty, updateState then shows the no-device text.
        mBluetoothLeScanner = bluetoothAdapter != null && bluetoothAdapter.isEnabled() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (mBluetoothLeScanner == null) {
            Timber.e("Unable to obtain a BluetoothLeScanner.");
            updateState();
            return;
        }

        // Only watches advertise this service.
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Service.FENRIRO_ADVERTISING)).build());
        // Low-latency mode scans most aggressively, which suits a scan that lasts at most
        // SCAN_PERIOD.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        // State first: results may be delivered from inside startScan.
        mScanning = true;
        updateState();
        // The timeout is posted before the start, so even a failed start leaves nothing pending:
        // stopScan removes it.
        mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
        try {
            mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
        } catch (SecurityException e) {
            Timber.e("BLE scan refused: " + e.getMessage());
            stopScan();
        }
    }

    private void stopScan() {
        // Removing the pending timeout means a stop from onPause or a selection is not repeated
        // later. Calling stopScan twice only redraws the state.
        mHandler.removeCallbacks(mStopScanRunnable);
        if (mScanning && mBluetoothLeScanner != null) {
            try {
                mBluetoothLeScanner.stopScan(mScanCallback);
            } catch (SecurityException | IllegalStateException e) {
                // Bluetooth switched off or permission withdrawn meanwhile: the scan is over anyway.
                Timber.e("BLE stop scan: " + e.getMessage());
            }
        }
        // Reset whether or not the scanner call succeeded, so the UI always leaves the scanning
        // state.
        mScanning = false;
        updateState();
    }

    /**
     * Adds a scanned device once, keyed by its address.
     */
    private void addDevice(ScanResult result) {
        if (result == null || result.getDevice() == null) {
            return;
        }
        String address = result.getDevice().getAddress();
        // Linear search by address: a watch that advertises many times during one scan still gets
        // one row.
        for (Map<String, String> device : mDevices) {
            if (device.get(KEY_ADDRESS).equals(address)) {
                return;
            }
        }

        // The advertised name needs no permission; the device's cached name may.
        ScanRecord scanRecord = result.getScanRecord();
        String name = scanRecord != null ? scanRecord.getDeviceName() : null;
        if (name == null) {
            try {
                name = result.getDevice().getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        // getString needs an attached fragment. If the fragment is not added, the name stays null
        // and the row shows no name.
        if (name == null && isAdded()) {
            name = getString(R.string.scan_unknown_device);
        }

        Map<String, String> device = new HashMap<>();
        device.put(KEY_NAME, name);
        device.put(KEY_ADDRESS, address);
        mDevices.add(device);
        // Null before onCreateView has run. The row is still kept in mDevices and appears once the
        // adapter is created.
        if (mDevicesAdapter != null) {
            mDevicesAdapter.notifyDataSetChanged();
        }
        updateState();
    }

    /**
     * Scanning: spinner and "scanning" text. Done with nothing found: "no device" text. Found
     * devices are listed in both cases.
     */
    private void updateState() {
        // Skips redrawing before the views exist or after the fragment is detached.
        if (mStateTextView == null || !isAdded()) {
            return;
        }
        // The list is hidden while empty, so only the status text shows.
        mDevicesListView.setVisibility(mDevices.isEmpty() ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(mScanning ? View.VISIBLE : View.GONE);
        if (mScanning) {
            mStateTextView.setVisibility(View.VISIBLE);
            mStateTextView.setText(R.string.scan_scanning);
        } else if (mDevices.isEmpty()) {
            mStateTextView.setVisibility(View.VISIBLE);
            mStateTextView.setText(R.string.scan_no_device);
        } else {
            mStateTextView.setVisibility(View.GONE);
        }
    }

    private void selectDevice(String address) {
        // Stops scanning first, so no more results change the list while the host handles the
        // choice.
        stopScan();
        if (mListener != null) {
            mListener.onDeviceSelected(address);
        }
        // The host may remove this dialog itself: run its transaction first, then dismiss only if
        // the dialog is still there.
        if (isAdded()) {
            getFragmentManager().executePendingTransactions();
        }
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
