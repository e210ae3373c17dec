package com.fenriro.b55.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharBattery;
import com.fenriro.b55.bluetooth.CharFenriro;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.dfu.UpgradeWatchTask;
import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.CommandNotification;
import com.fenriro.b55.entities.CommandRead;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.FirmwareCheck;
import com.fenriro.b55.entities.GeneralSettings;
import com.fenriro.b55.services.ConnectionManager;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.ui.dialogs.MyProgressDialog;
import com.fenriro.b55.ui.dialogs.ProgressDialogFragment;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;
import com.crashlytics.android.Crashlytics;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts the dashboard and the settings drawer, and talks to the watch through
 * mBtServiceConnection. Watch broadcasts are handled only between onResume and onPause, while the
 * receiver is registered.
 */
public class DashboardActivity extends AppCompatActivity implements SettingsFragment.NavigationDrawerCallbacks {

    //region Properties
    private boolean isConnected = false;
    /**
     * Makes sure the automatic upgrade check runs at most once for each activity instance.
     */
    private boolean hasAskedForDfu = false;

    private GeneralSettings generalSettings;
    /**
     * Stays 0 until a battery broadcast arrives; 0 therefore also means "not yet known".
     */
    private int mWatchBattery;
    /**
     * Only the values 1 and 2 change the firmware file chosen in downloadUpgrade.
     */
    private int mNextFirmwareMemoryZone;
    /**
     * Encoded as unit * 1000 + decimal, so 2.15 becomes 2015; 0 means no settings have been
     * received yet.
     */
    private int mTiVersion;
    private int mNordicVersion;
    private SettingsFragment settingsFragment; // Fragment managing the settings panel
    public BluetoothServiceConnection mBtServiceConnection;
    //endregion

    //region Activity life cycle

    /**
     * Create activity
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore activity if there is a watch already connected. Otherwise go to welcome screen
        SharedPreferences pref = getSharedPreferences(Constants.PREFS_FENRIRO, Context.MODE_PRIVATE);
        // Without a previously connected device there is nothing to restore, so the user goes to
        // the welcome screen instead.
        String uuid = pref.getString(Constants.PREFS_LAST_CONNECTED_DEVICE, null);
        if (uuid == null)
        {
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
            // Stops here so the layout, drawer and service are never set up for an activity that
            // is already finishing.
            return;
        }

        // Clear watch data service and UI
        WatchService.getInstance(this).clearAll();

        // Set main layout
        setContentView(R.layout.activity_dashboard);

        // Setting main layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

	    // Workaround to center the fenriro logo (remove padding on left)
	    View fenriroImageView = toolbar.findViewById(R.id.actionbar_imageview_fenriro);
		// Applies -50dp of left padding to offset the toolbar's own inset.
		fenriroImageView.setPadding(Utils.convertDpToPx(this, -50), 0, 0, 0);
        setSupportActionBar(toolbar);
        // After a recreation the fragment manager restores the dashboard fragment itself, so
        // adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DashboardFragment()).commit();
        }

        // Retrieving Fragment managing the settings
	    settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
	    // Must run after setContentView, because it looks up the drawer and container views.
	    settingsFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout), (FrameLayout) findViewById(R.id.container));

        // Start Bluetooth service
	    mBtServiceConnection = new BluetoothServiceConnection(this, null);
        // Starting the service, not just binding it, keeps it alive across the unbind in every
        // onPause; disconnect stops it when the activity finishes.
        startService(new Intent(DashboardActivity.this, BluetoothService.class));
    }

    /**
     * App resumed
     */
    @Override
    public void onResume() {
        super.onResume();

        // Subscribe for Bluetooth broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.ACTION_CONNECTIONSTATE);
        filter.addAction(BluetoothService.ACTION_GENERALSETTINGS);
        filter.addAction(BluetoothService.ACTION_BATTERY);
        filter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        filter.addAction(BluetoothService.ACTION_GATT_ERROR);
        // Broadcasts sent while the activity is paused are not received, because onPause
        // unregisters this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBtBroadcastReceiver, filter);

        // Bind to the Bluetooth service
        bindService();

        // Check if already connected, if not, reconnect
        if (!isConnected &&  hasReceivedData) {
        	reconnect();
        }
    }

    // Bind to the Bluetooth Service, creating it if needed
    private void bindService()
    {
        bindService(new Intent(this, BluetoothService.class), mBtServiceConnection, BIND_AUTO_CREATE);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Disconnect from the watch when the activity is closing
        if (isFinishing()) {
            // Runs before unbindService, while the service connection is still usable.
            disconnect();
        }

        // Unbind the service and unsubscribe from Bluetooth broadcasts
        unbindService(mBtServiceConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBtBroadcastReceiver);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context before any view is inflated so Calligraphy fonts apply to this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    //endregion

    //region NavigationDrawerCallbacks Callbacks
    @Override
    public boolean onGeneralSettingsChanged(GeneralSettings generalSettings) {

        // Kept so the receiver can hand these settings to the service once a write is confirmed
        // (EXTRA_WRITED).
        this.generalSettings = generalSettings;

        // Create a command of the converted GeneralSettings
        byte[] command = ServiceWriter.getDataForGeneralSettings(generalSettings.getIsTiltOn(), generalSettings.getIsDisplayOn(),
                generalSettings.getIsNightModeOn(), generalSettings.getIsHandPark5Min(), generalSettings.getIsPilotMode(),
									generalSettings.getLightSetting(), generalSettings.getTone());

        // Send the command to write general settings
        boolean actionDone = mBtServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriro.FENRIRO_GENERALSETTINGS, command));

        // If command not sent successfully, start Connection
        if (actionDone) {
            updatePilotMode(generalSettings.getIsPilotMode());
        } else {
            Utils.displayConnectionErrorMessage(this);
            mBtServiceConnection.startConnection();
        }

        return actionDone;
    }


    public void reconnect()
	{
		mBtServiceConnection.startConnection();
    }

    /**
	 * Check whether a firmware upgrade is available and offer to install it
	 */
	public void checkUpgrade(final boolean fromMenu) {

        // Create a progress dialog box
        final MyProgressDialog dfuSearchProgressDialog = new MyProgressDialog(this, R.string.dfu_update_search_message, Constants.PROGRESSDIALOG_TIMEOUT);

        // Check if the phone has a network link
        if (!Utils.isOnline(this)) { // Phone is offline
            displayNoUpdateAvailableDialog(fromMenu, R.string.dfu_update_error_network_title, R.string.dfu_update_error_network_message);
            return;
        }

        // If the call is triggered from the settings menu, let's display the progressbar
        if (fromMenu) {
            dfuSearchProgressDialog.show();
        }

        ConnectionManager.getInstance().getFirmwareService().getFirmwareCheck(new Callback<FirmwareCheck>() {

			@Override
			public void success(final FirmwareCheck firmwareCheck, Response response)
			{
                if (fromMenu) {
                    dfuSearchProgressDialog.dismiss();
                }

				// Check conditions of Firmware Upgrade
				if (firmwareCheck.getFw_version() > mTiVersion && mTiVersion != 0) {
					if (mNordicVersion >= firmwareCheck.getFw_min_nordic()) { // Nordic version check
						int appMajor = 0;
						int appMinor = 0;
						try {
							// Get version of application
							String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
							String[] appVersionTab = appVersion.split("\\.");
							appMajor = Integer.parseInt(appVersionTab[0]);
							appMinor = Integer.parseInt(appVersionTab[1]);
						} catch (PackageManager.NameNotFoundException e) {
							Crashlytics.logException(e);
						}

						if ((appMajor * 1000) + appMinor >= firmwareCheck.getApp_min_android_version()) { // Minimum application version check
							int phoneBattery = (int) Utils.getPhoneBattery(DashboardActivity.this);
							// The phone and the watch must both be at 50% or more before an update
							// is offered.
							if (phoneBattery >= 50) { // Check phone's battery level >= 50%
								if (mWatchBattery >= 50) { // Check watch's battery level >= 50%

									final SimpleDialogFragment dfuDialog = SimpleDialogFragment.newInstance(getString(R.string.dfu_update_available_title), getString(R.string.dfu_update_available_message));
									dfuDialog.setPositiveButton(getString(R.string.dfu_update_available_positive), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											downloadUpgrade();
											dfuDialog.dismiss();
										}
									});
									dfuDialog.setNegativeButton(getString(R.string.dfu_update_available_negative), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dfuDialog.dismiss();
										}
									});
                                    // The server response arrives asynchronously and may come
                                    // after the activity has saved its state. A failing show is
                                    // logged instead of crashing the app.
                                    try {
                                        dfuDialog.show(getSupportFragmentManager(), null);
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
								} else { // Watch's battery level < 50%
									displayNoUpdateAvailableDialog(fromMenu, R.string.dfu_update_error_battery_title, R.string.dfu_update_error_battery_message);
									return;
								}
							} else { // Phone's battery level < 50%
								displayNoUpdateAvailableDialog(fromMenu, R.string.dfu_update_error_battery_title, R.string.dfu_update_error_battery_message);
								return;
							}
						} else { // Application's version < minimum application's version
							displayNoUpdateAvailableDialog(fromMenu, R.string.dfu_update_error_app_title, R.string.dfu_update_error_app_message);
							return;
						}
					} else { // Nordic's version < minimum Nordic's version
						// Passing 0 for the title and message selects the default "no update
						// available" texts.
						displayNoUpdateAvailableDialog(fromMenu, 0, 0);
						return;
					}
				} else { // TI's version >= distant TI's version OR TI's version is unknown
					displayNoUpdateAvailableDialog(fromMenu, 0, 0);
					return;
				}
			}

			@Override
			public void failure(RetrofitError error)
			{
				Timber.e(error.getMessage());
                // Dismissed whether or not it was shown, since only the menu path shows it.
                dfuSearchProgressDialog.dismiss();
				displayNoUpdateAvailableDialog(fromMenu, 0, 0);
			}
		});
	}

	/**
	 * Display dialog to warn user that no update is available
	 *
	 * @param fromMenu Boolean
	 * @param title    Int
	 * @param message  Int
	 */
	private void displayNoUpdateAvailableDialog(boolean fromMenu, int title, int message) {
		// Nothing is shown for automatic checks. A title or message of 0 falls back to the default
		// strings.
		if (fromMenu) { // If event triggered from settings menu, display dialog box
			try {
				if (message == 0) {
					message = R.string.dfu_update_notavailable_message;
				}

				if (title == 0) {
					title = R.string.dfu_update_notavailable_title;
				}

				final SimpleDialogFragment noDfuDialog = SimpleDialogFragment.newInstance(getString(title), getString(message));
				noDfuDialog.setPositiveButton(getString(R.string.general_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						noDfuDialog.dismiss();
					}
				});
				noDfuDialog.show(getSupportFragmentManager(), null);
			} catch (IllegalStateException e) {
				Crashlytics.logException(e);
			}
		}
		return;
	}

	/**
	 * Show download dialog to inform user about the download of upgrade
	 */
	private void downloadUpgrade() {
        final ProgressDialogFragment dfuProgressDialog = ProgressDialogFragment.newInstance(getString(R.string.dfu_update_processing_title), getString(R.string.dfu_update_processing_message));

		if (isConnected) {
			dfuProgressDialog.show(getSupportFragmentManager(), null);
			String filePart = "";
			// Zones 1 and 2 give the suffix ".1" or ".2"; any other value gives an empty suffix.
			if (mNextFirmwareMemoryZone == 1 || mNextFirmwareMemoryZone == 2) {
				filePart = "." + mNextFirmwareMemoryZone;
			}

	        // Execute the Dfu task
	        UpgradeWatchTask upgradeWatchTask = new UpgradeWatchTask(this, dfuProgressDialog, mBtServiceConnection);
	        upgradeWatchTask.execute(filePart);
        } else { // Display Connection Error message
            Utils.displayConnectionErrorMessage(this);
        }
	}

    /**
     * Display Pilot Mode onscreen
     *
     * @param isPilotMode Pilot Mode ON or OFF
     */
    private void updatePilotMode(boolean isPilotMode) {
        // Null before the dashboard fragment has been added to the container.
        DashboardFragment dashboardFragment = (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (dashboardFragment != null) {
            dashboardFragment.setMenuMode(isPilotMode);
        }
    }
    //endregion

    //region Methods

    /**
     * Broadcast receiver managing BLE notification received from watch
     */
    private boolean hasReceivedData = false;
    /**
     * Handles watch events. It also starts the one-time automatic upgrade check once both the TI
     * version and the watch battery level are known.
     */
    private final BroadcastReceiver mBtBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Checked for every action: a confirmed write passes the last settings sent from this
            // activity to the service.
            if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false))
            {
                BluetoothService bluetoothService = mBtServiceConnection.getBluetoothService();
                bluetoothService.setGeneralSettings(generalSettings);
            }

            if (intent.getAction().equals(BluetoothService.ACTION_CONNECTIONSTATE)) {
                // Setup current connection state
                boolean wasConnected = isConnected;
                isConnected = intent.getBooleanExtra(BluetoothService.EXTRA_STATUSCONNECTED, false);
                settingsFragment.setConnectionStatus(isConnected);

                // Subscribes and loads data only when a connection becomes established or nothing
                // has been loaded yet. Repeated "connected" broadcasts do not reload.
                if (isConnected && (!hasReceivedData || !wasConnected))
                {
                    hasReceivedData = true;
                    loadAllData();
                }
            } else if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU)) { // Active menu
                ActiveMenu activeMenu = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);
                if (activeMenu != null) {
                    settingsFragment.setActiveMenu(activeMenu);
                }
            } else if (intent.getAction().equals(BluetoothService.ACTION_GENERALSETTINGS)) { // General settings
                GeneralSettings generalSettings = (GeneralSettings) intent.getSerializableExtra(BluetoothService.EXTRA_GENERALSETTINGS);
                if (generalSettings != null) {
                	mNextFirmwareMemoryZone = generalSettings.getNextFirmwareMemoryZone();
	                // For example, unit 3 and decimal 7 give 3007. checkUpgrade compares this with
	                // the server's version number.
	                mTiVersion = (generalSettings.getTiVersionUnit() * 1000) + generalSettings.getTiVersionDecimal();
	                mNordicVersion = (generalSettings.getNordicVersionUnit() * 1000) + generalSettings.getNordicVersionDecimal();
	                settingsFragment.setGeneralSettings(generalSettings);

                    // Update Watch's current menu mode
                    updatePilotMode(generalSettings.getIsPilotMode());
                }
            } else if (intent.getAction().equals(BluetoothService.ACTION_BATTERY)) { // Battery level
                // Defaults to 0, which keeps the automatic upgrade check waiting.
                mWatchBattery = intent.getIntExtra(BluetoothService.EXTRA_BATTERYLEVEL, 0);
            } else if (intent.getAction().equals(BluetoothService.ACTION_GATT_ERROR)) {
                // Clearing this makes the next "connected" broadcast reload all data; the service
                // is then rebound.
                hasReceivedData = false;
                unbindService(mBtServiceConnection);
                bindService();
                // Returns early, so a GATT error never triggers the upgrade check.
                return;
            }

            // Both values are 0 until the watch reports them, so the check waits for real data.
            if (!hasAskedForDfu && mTiVersion != 0 && mWatchBattery != 0) {
                hasAskedForDfu = true;
                checkUpgrade(false);
            }
        }
    };

    /**
     * Cleanly disconnect the phone from the watch
     */
	private void disconnect()
	{
        // Turn off BLE notifications
        try {

            // Notifications are turned off only when the service is bound and connected. Any
            // failure is logged, and the connection is still closed in finally.
            if (mBtServiceConnection != null && mBtServiceConnection.getBluetoothService() != null && isConnected) {
                mBtServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharFenriro.FENRIRO_GSS_NOTIFY, false));
                mBtServiceConnection.getBluetoothService().requestCommand(new CommandNotification(CharBattery.BATTERY_LEVEL, false));
            }
        } catch (Exception ex) {
            Timber.e("DISCONNECT: " + ex.getMessage());
        } finally {
            // Close connection
            if (mBtServiceConnection != null) {
                Timber.w("DESTROY CALLED: Close connection");
                mBtServiceConnection.stopConnection();
            }
        }

		// Stop Bluetooth Service
		stopService(new Intent(this, BluetoothService.class));
	}

    /**
     * Synchronize watch's clock to phone's configuration
     */
    public boolean updateTime(int time1HourOffset, int time1MinuteOffset, int time2HourOffset, int time2MinuteOffset, int weekSetting, int displayFormatHour, int displayFormatDate)
    {
        // Create a command of the current time
        byte[] command = ServiceWriter.getDataForTime(time1HourOffset, time1MinuteOffset, time2HourOffset, time2MinuteOffset, weekSetting, displayFormatHour, displayFormatDate, false);
        // Returns whether the service accepted the command.
        return mBtServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriro.FENRIRO_TIME, command));
    }

    /**
     * Swap watch's clock
     */
    public boolean swapTime(int weekSetting, int displayFormatHour, int displayFormatDate) {

        // Create a command of the current time
        byte[] command = ServiceWriter.getDataForTime(weekSetting, displayFormatHour, displayFormatDate, true);
        // Writes to the same time characteristic as updateTime, but passes true as the final flag
        // instead of false.
        return mBtServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriro.FENRIRO_TIME, command));
    }

	/*
	 * Load connection data from Fenriro watch (battery, time, settings, alarms, etc.)
	 * Activate notifications for settings, alarms and battery
	 */
	private void loadAllData()
	{
		Timber.d("DASHBOARD: CONNECTED: Subscribe and load data");

        BluetoothService bluetoothService = mBtServiceConnection.getBluetoothService();

        // Subscriptions are requested before the reads, so changes made after a read still reach
        // the receiver.
        bluetoothService.requestCommand(new CommandNotification(CharFenriro.FENRIRO_GSS_NOTIFY, true));
        bluetoothService.requestCommand(new CommandNotification(CharFenriro.FENRIRO_ALARM_NOTIF, true));
        bluetoothService.requestCommand(new CommandNotification(CharBattery.BATTERY_LEVEL, true));


        byte[] command = ServiceWriter.triggerTimeNotification();
        bluetoothService.requestCommand(new CommandWrite(CharFenriro.FENRIRO_TIME, command));


		bluetoothService.requestCommand(new CommandRead(CharFenriro.FENRIRO_GENERALSETTINGS));
		bluetoothService.requestCommand(new CommandRead(CharFenriro.FENRIRO_ACTIVEMENU));
		// Reads the current battery level now rather than waiting for the next notification.
		bluetoothService.requestCommand(new CommandRead(CharBattery.BATTERY_LEVEL));
		bluetoothService.requestCommand(new CommandRead(CharFenriroExtended.FENRIRO_NOTIFICATION_SETTINGS));

        byte[] commandReadFirstAlarm = ServiceWriter.getDataForReadAlarm(0xFF);
        bluetoothService.requestCommand(new CommandWrite(CharFenriro.FENRIRO_ALARM_COMMAND, commandReadFirstAlarm));
	}

	//endregion
}
