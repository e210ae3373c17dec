/*
 * Runs the welcome screen. Before it opens a device-scan dialog it checks Bluetooth and the
 * location permission, and on API 27 and up also the GPS provider; it then saves the chosen device
 * and moves on to the dashboard. The nested PlaceholderFragment holds the Connect and About
 * buttons. Connect either asks the system to enable Bluetooth, requests ACCESS_COARSE_LOCATION, or
 * calls activeGPS directly. A permission answer comes back through onRequestPermissionsResult,
 * which sets mShowScanDialog so onPostResume can call activeGPS, and onPause clears that flag. The
 * static firstTime flag is cleared when the user agrees to open location settings, which lets
 * onPostResume show the scan dialog once GPS is on.
 */
package com.fenriro.b55.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.utils.Constants;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WelcomeActivity extends AppCompatActivity implements DeviceScanFragment.OnDeviceSelectedListener{

/**
 * Tag under which every DeviceScanFragment is shown here, so onDeviceSelected can look it up again
 * to remove it.
 */
private static final String F_SCAN = "fragment_scan";
    /**
     * Static, so it lives as long as the process rather than this activity instance; only the
     * dialog's OK button in activeGPS sets it to false, and nothing here sets it back to true.
     */
    private static boolean firstTime = true;
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_standard);

// set toolbar
Toolbar toolbar = findViewById(R.id.toolbar);
setSupportActionBar(toolbar);

findViewById(R.id.actionbar_textview_b55).setVisibility(View.GONE);

// On recreation the fragment manager restores the existing PlaceholderFragment, so adding one only
// on a fresh start keeps a single copy in the container.
if(savedInstanceState == null) {
getSupportFragmentManager()
.beginTransaction()
.add(R.id.container, new PlaceholderFragment())
.commit();
}
}

@Override
protected void attachBaseContext(Context newBase) {
// Calligraphy wraps the base context so its font settings apply to views inflated by this
// activity.
super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
}

@Override
public void onDeviceSelected(String device) {
FragmentManager fm = getSupportFragmentManager();
// The scan dialog was shown under F_SCAN by activeGPS or onPostResume, which is what lets this
// lookup find it.
DeviceScanFragment scanFragment = (DeviceScanFragment) fm.findFragmentByTag(F_SCAN);

fm.beginTransaction().remove(scanFragment).commit();

// saving the last CONNECTED device
final SharedPreferences settings = getSharedPreferences(Constants.PREFS_FENRIRO, Context.MODE_PRIVATE);
SharedPreferences.Editor editor= settings.edit();
editor.putString(Constants.PREFS_LAST_CONNECTED_DEVICE, device);
editor.apply();

// Launching the main activity
Intent dashboardIntent = new Intent(this, DashboardActivity.class);
startActivity(dashboardIntent);
// Finishing means Back from the dashboard does not return to the welcome screen.
finish();
}

/**
 * The Connect button passes the activity to requestPermissions, so the answer arrives in this
 * activity's callback carrying this code.
 */
private static final int PERM_REQUEST_CODE = 42; // ACCESS_COARSE_LOCATION permission request code
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
// grantResults can be empty when the request is interrupted, hence the length check; only a grant
// sets the flag, and the scan itself waits for onPostResume.
if (requestCode == PERM_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
mShowScanDialog = true;
}
}

/**
* Static inner class holding Welcome screen elements and behavior
*/
public static class PlaceholderFragment extends Fragment {

    public PlaceholderFragment() {
    }


    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        SynchronizeButton btConnect = rootView.findViewById(R.id.welcome_button_connection);
        btConnect.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {

                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Timber.e("Unable to initialize BluetoothManager.");
                    return;
                }

                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Timber.e("Unable to obtain a BluetoothAdapter.");
                    return;
                }

                // Bluetooth off launches only the system enable request, so the user taps again
                // afterwards; Bluetooth on with the permission granted goes straight to activeGPS;
                // otherwise the flow continues in onRequestPermissionsResult.
                if (bluetoothAdapter.isEnabled()) {

                    // Permission check
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        activeGPS(getActivity());
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, PERM_REQUEST_CODE);
                    }
                } else {
                    final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(enableIntent);
                }
            }
        });


        Button btAbout = rootView.findViewById(R.id.welcome_button_about);
        if ("racing".equalsIgnoreCase("yachting")) {

            btAbout.setVisibility(View.GONE);
        } else {

            btAbout.setVisibility(View.VISIBLE);
            btAbout.setOnClickListener(new View.OnClickListener() {
              
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(getActivity(), AboutActivity.class));
                    getActivity().overridePendingTransition(R.anim.custom_slide_in_bottom, R.anim.fade_out);
                }
            });
        }


        
        return rootView;
    }


    private static LocationManager locationManager;

    /* AlertDialog : activate the GPS
    * */
    private static void activeGPS(FragmentActivity act) {
        // On API 27 (O_MR1) and up, the scan dialog is shown only while the GPS provider is on;
        // older versions go straight to the scan dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

            locationManager = (LocationManager)act.getSystemService(Context.LOCATION_SERVICE);
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

                AlertDialog.Builder activeGPS_AlertDialog = new AlertDialog.Builder(act, R.style.FenriroDialogStyle);
                activeGPS_AlertDialog.setCancelable(true)
                        .setTitle("Permission required")
                        .setMessage("Starting from Android 6.0 Marshmallow the system requires location permission in order to scan for Bluetooth LE devices. \n\nThis application is not using location information in any way.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            

                            public void onClick(DialogInterface dialogInterface, int which) {
                                Intent activeGPS_Intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                act.startActivity(activeGPS_Intent);
                                // Clearing firstTime lets the activity's onPostResume show the
                                // scan dialog when the user comes back from settings with GPS on.
                                firstTime = false;
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            

                            // Cancel only dismisses the dialog: no scan is shown and firstTime is
                            // left unchanged.
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                AlertDialog alertDialog = activeGPS_AlertDialog.create();
                alertDialog.show();
            }else {
                DeviceScanFragment.newInstance().show(act.getSupportFragmentManager(), F_SCAN);
            }
        }else{
            DeviceScanFragment.newInstance().show(act.getSupportFragmentManager(), F_SCAN);}
    }
}

private boolean mShowScanDialog;


/**
 * Clearing the flag here limits a permission grant to one activeGPS call, on the next
 * onPostResume.
 */
public void onPause() {
super.onPause();
mShowScanDialog = false;
}

private LocationManager locationManager;

/**
 * Runs after the activity's fragments have resumed, which is where a dialog fragment can be shown
 * in response to a permission result or a return from settings.
 */
public void onPostResume() {
super.onPostResume();

// user request to scan for BLE devices
if(mShowScanDialog) {
PlaceholderFragment.activeGPS(this);
}
if (!firstTime) {

// The provider is read afresh each time, since the user may or may not have turned GPS on in the
// settings screen.
locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
    
DeviceScanFragment.newInstance().show(getSupportFragmentManager(), F_SCAN);}
    }
}

}
