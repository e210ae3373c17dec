/*
 * Runs as a bound Android service that owns one BLE GATT connection to a watch. It queues read,
 * write and notification requests, decodes incoming characteristic data into entity objects,
 * caches the latest values and republishes them as in-process broadcasts. A client binds through
 * LocalBinder, sets bluetoothServiceConnection, calls initialize, and then calls connect once it
 * hears onBluetoothEnabled. Service discovery marks the service connected and starts draining the
 * command queue; each command stays at the queue head until its GATT completion callback calls
 * processNext. Disconnects trigger a bounded series of delayed reconnects, an inactivity timer
 * forces a disconnect after four idle minutes, and close resets all cached watch state.
 */
package com.fenriro.b55.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.Alarm;
import com.fenriro.b55.entities.CDCU;
import com.fenriro.b55.entities.Chrono;
import com.fenriro.b55.entities.ChronoAdd;
import com.fenriro.b55.entities.ChronoFlight;
import com.fenriro.b55.entities.ChronoFlightSettings;
import com.fenriro.b55.entities.ChronoSummaryDistance;
import com.fenriro.b55.entities.ChronoSummaryStart;
import com.fenriro.b55.entities.ChronoSummaryTotal;
import com.fenriro.b55.entities.CommandNotification;
import com.fenriro.b55.entities.CommandRead;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.GeneralSettings;
import com.fenriro.b55.entities.NotificationSettings;
import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.RaceLap;
import com.fenriro.b55.entities.RaceSplit;
import com.fenriro.b55.entities.RacingSettings;
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.RallySplit;
import com.fenriro.b55.entities.RallyStage;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.RegRallyChild;
import com.fenriro.b55.entities.Time;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

public class BluetoothService extends android.app.Service {

    /**
     * Broadcast by processQueue just before close() when the characteristic a queued command
     * targets is missing from the connected device's service table.
     */
    public static final String ACTION_GATT_ERROR = "com.fenriro.b55.ACTION_GATT_ERROR";

    // Broadcast Messages
    public static final String ACTION_TIME = "com.fenriro.b55.ACTION_TIME";
    public static final String EXTRA_TIME = "com.fenriro.b55.EXTRA_TIME";

    /**
     * onCharacteristicWrite puts true in this extra for acknowledged writes, using the action that
     * matches the written characteristic; for the two DFU characteristics it can also carry false
     * when the write fails.
     */
    public static final String EXTRA_WRITED = "com.fenriro.b55.EXTRA_WRITED";

    public static final String ACTION_ALARM = "com.fenriro.b55.ACTION_ALARM";
    public static final String EXTRA_ALARM = "com.fenriro.b55.EXTRA_ALARM";

    public static final String ACTION_NOTIFICATION_SETTINGS = "com.fenriro.b55.ACTION_NOTIFICATION_SETTINGS";
    public static final String EXTRA_NOTIFICATIONSETTINGS = "com.fenriro.b55.EXTRA_NOTIFICATIONSETTINGS";

    public static final String ACTION_CHRONOADD = "com.fenriro.b55.ACTION_CHRONOADD";
    public static final String EXTRA_CHRONOADD = "com.fenriro.b55.EXTRA_CHRONOADD";

    public static final String ACTION_CHRONO = "com.fenriro.b55.ACTION_CHRONO";
    /**
     * The key string ends in EXTRA_RUN rather than EXTRA_CHRONO, so receivers must read it through
     * this constant and not a literal.
     */
    public static final String EXTRA_CHRONO = "com.fenriro.b55.EXTRA_RUN";

    /**
     * The three summary extras are sent on ACTION_CHRONO as well, so a receiver tells entries from
     * summaries by which extra is present.
     */
    public static final String EXTRA_CHRONOSUMMARYTOTAL = "com.fenriro.b55.EXTRA_CHRONOSUMMARYTOTAL";
    public static final String EXTRA_CHRONOSUMMARYSTART = "com.fenriro.b55.EXTRA_CHRONOSUMMARYSTART";
    public static final String EXTRA_CHRONOSUMMARYDISTANCE = "com.fenriro.b55.EXTRA_CHRONOSUMMARYDISTANCE";

    public static final String ACTION_CHRONOFLIGHT = "com.fenriro.b55.ACTION_CHRONOFLIGHT";
    public static final String EXTRA_CHRONOFLIGHTS = "com.fenriro.b55.EXTRA_CHRONOFLIGHTS";
    /**
     * Sent with value true once handleChronoFlight sees an index of 20 or more, or by
     * triggerBroadcastNotifier after replaying cached flights.
     */
    public static final String EXTRA_CHRONOFLIGHT_END = "com.fenriro.b55.EXTRA_CHRONOFLIGHT_END";

    public static final String EXTRA_CHRONOFLIGHTSETTINGS = "com.fenriro.b55.EXTRA_CHRONOFLIGHTSETTINGS";

    public static final String ACTION_CDCU = "com.fenriro.b55.ACTION_CDCU";
    public static final String EXTRA_CDCU = "com.fenriro.b55.EXTRA_CDCU";

    public static final String ACTION_TIMER = "com.fenriro.b55.ACTION_TIMER";
    public static final String EXTRA_TIMER = "com.fenriro.b55.EXTRA_TIMER";

    public static final String ACTION_GENERALSETTINGS = "com.fenriro.b55.ACTION_GENERALSETTINGS";
    public static final String EXTRA_GENERALSETTINGS = "com.fenriro.b55.EXTRA_GENERALSETTINGS";

    public static final String ACTION_RACE = "com.fenriro.b55.ACTION_RACE";
    public static final String EXTRA_RACE = "com.fenriro.b55.EXTRA_RACE";
    public static final String EXTRA_RACE_END = "com.fenriro.b55.EXTRA_RACE_END";

    public static final String ACTION_RALLY = "com.fenriro.b55.ACTION_RALLY";
    public static final String EXTRA_RALLY = "com.fenriro.b55.EXTRA_RALLY";
    public static final String EXTRA_RALLY_END = "com.fenriro.b55.EXTRA_RALLY_END";

    public static final String ACTION_REGRALLY = "com.fenriro.b55.ACTION_REGRALLY";
    public static final String EXTRA_REGRALLY = "com.fenriro.b55.EXTRA_REGRALLY";
    public static final String EXTRA_REGRALLY_END = "com.fenriro.b55.EXTRA_REGRALLY_END";

    public static final String ACTION_RACING_SETTINGS = "com.fenriro.b55.ACTION_RACING_SETTINGS";
    public static final String EXTRA_RACINGSETTINGS = "com.fenriro.b55.EXTRA_RACINGSETTINGS";

    /**
     * Broadcast only as a write acknowledgement from onCharacteristicWrite; no incoming data maps
     * to this action.
     */
    public static final String ACTION_REGRALLY_CONFIG = "com.fenriro.b55.ACTION_REGRALLY_CONFIG";

    public static final String ACTION_SYNCHRONIZATION = "com.fenriro.b55.ACTION_SYNCHRONIZATION";
    public static final String EXTRA_SYNCHROHOUR = "com.fenriro.b55.EXTRA_SYNCHROHOUR";

    public static final String ACTION_BATTERY = "com.fenriro.b55.ACTION_BATTERY";
    public static final String EXTRA_BATTERYLEVEL = "com.fenriro.b55.EXTRA_BATTERYLEVEL";

    public static final String ACTION_SWAP = "com.fenriro.b55.ACTION_SWAP";
    public static final String EXTRA_SWAPSTARTED = "com.fenriro.b55.EXTRA_SWAPSTARTED";
    public static final String EXTRA_SWAPCOMPLETE = "com.fenriro.b55.EXTRA_SWAPCOMPLETE";

    public static final String ACTION_ACTIVEMENU = "com.fenriro.b55.ACTION_ACTIVEMENU";
    public static final String EXTRA_ACTIVEMENU = "com.fenriro.b55.EXTRA_ACTIVEMENU";

    public static final String ACTION_CONNECTIONSTATE = "com.fenriro.b55.ACTION_CONNECTIONSTATE";
    public static final String EXTRA_STATUSCONNECTED = "com.fenriro.b55.EXTRA_STATUSCONNECTED";

    public static final String ACTION_NOTIFICATION = "com.fenriro.b55.ACTION_NOTIFICATION";

    public static final String ACTION_DFU_RESULT = "com.fenriro.b55.ACTION_DFU_RESULT";
    public static final String EXTRA_DFU_RESULT = "com.fenriro.b55.EXTRA_DFU_RESULT";

    public static final String ACTION_DFU_COMMAND = "com.fenriro.b55.ACTION_DFU_COMMAND";
    public static final String ACTION_DFU_TX = "com.fenriro.b55.ACTION_DFU_TX";

    /**
     * Sub-type codes carried in the first byte of a GSS_NOTIFY packet; handleDataReceived switches
     * on that byte and passes the remaining bytes to the matching handler. All of them are below
     * 0x80, so they compare equal to the signed byte Java reads.
     */
    private static final int GSS_TIME = 1;
    private static final int GSS_ALARM = 2;
    private static final int GSS_CHRONOFLIGHT_SETTINGS = 6;
    private static final int GSS_GENERALSETTINGS = 10;
    private static final int GSS_SYNCHRO_COMPLETE = 0x0B;
    private static final int GSS_SWAP_COMPLETE = 0x10;
    private static final int GSS_ACTIVE_MENU = 0x11;
    private static final int GSS_SWAP_START = 0x16;
    private static final int GSS_NOTIFICATION_SETTINGS = 0x1B;

    /**
     * Upper bound for autoReconnectCpt; once the counter reaches this value a disconnect no longer
     * schedules a reconnect.
     */
    private static final int MAX_RECONNECTION = 10;
    /**
     * Starts at 1, is reset to 0 on each successful connection and is incremented before every
     * reconnect attempt, so the retry budget is counted from the last good connection.
     */
    private int autoReconnectCpt = 1;

    // COMMAND QUEUE AND DELAY
    private final BlockingQueue<CommandRead> commandQueue = new LinkedBlockingQueue<>();
    /**
     * True while the head of commandQueue is executing or its completion is awaited;
     * requestCommand and onServicesDiscovered start processQueue only when it is false. It returns
     * to false when the queue empties, when no GATT exists, on disconnect, on inactivity timeout
     * and on close.
     */
    private boolean isQueueProcessing = false;

    // TIMEOUT DISCONNECT HANDLING
    private Handler disconnectHandler;
    /**
     * 1000*60*4 is 240000 ms. The timeout runnable is posted 1000 ms later than this, so its
     * strict greater-than check passes when nothing happened in between.
     */
    private final static int MAX_INACTIVITY_TIME_TO_DISCONNECT = 1000*60*4; //4 mins.
    /**
     * Updated by refreshLastActivityTimestamp after service discovery and after each read, write
     * and descriptor-write completion; incoming notifications do not update it.
     */
    private long lastActivityTimestamp = System.currentTimeMillis();


    // BLUETOOTH BASIC COMPONENT
    private Handler mainThreadHandler;
    /**
     * Must be set by the binding client before initialize runs or an adapter STATE_ON broadcast
     * arrives, because both call onBluetoothEnabled on it directly.
     */
    public BluetoothServiceConnection bluetoothServiceConnection;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address the current mBluetoothGatt was created for; connect reuses that GATT object only
     * when asked again for this same address.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Last address passed to connect, kept so a disconnect can reconnect to it; close sets it back
     * to null.
     */
    private String bluetoothAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Mirrors the adapter state: initialize sets it, then bluetoothStatusReceiver keeps it
     * current. connect returns false and the reconnect path does nothing while it is false.
     */
    private boolean isBluetoothEnabled = false;
    /**
     * Set by close and never cleared on this instance, because onCreate only runs for a new one.
     * While true, connection state changes are ignored and a reconnect waiting in its 2 s pause is
     * abandoned.
     */
    private boolean isServiceClosed = false;
    /**
     * True from a queued DFU start payload until a DFU stop payload or a disconnect; while set,
     * requestCommand drops commands for any other service.
     */
    private boolean isDFUProcessing = false;

    // SERVICE STATUS
    private boolean isConnected = false;

    // CURRENT WATCH STATUS DATA
    private Time time;
    /**
     * UTC clock rebuilt from every time packet and advanced one second per tick by
     * startTimeTicking. handleAlarm checks it for null to decide whether the time still has to be
     * requested.
     */
    private Calendar utcCalendar;
    /**
     * One slot per alarm id 0 to 6; handleAlarm rejects ids above 6.
     */
    private final Alarm[] alarms = new Alarm[7];
    private ChronoAdd chronoAdd;
    /**
     * Indices 0 to 49 hold chrono entries; notification indices 50, 51 and 52 go into the three
     * summary fields below instead.
     */
    private final Chrono[] chronos = new Chrono[50];
    private ChronoSummaryTotal chronoSummaryTotal;
    private ChronoSummaryStart chronoSummaryStart;
    private ChronoSummaryDistance chronoSummaryDistance;
    private ChronoFlightSettings chronoFlightSettings;
    /**
     * Indexed by flight number 0 to 19. handleChronoFlight stores entries here, and
     * handleChronoFlightAirport completes and broadcasts them.
     */
    private final ChronoFlight[] chronoFlights = new ChronoFlight[20];
    private CDCU cdcu;
    private com.fenriro.b55.entities.Timer timer;
    private GeneralSettings generalSettings;
    /**
     * Starts as an empty object rather than null, and close recreates it, so
     * triggerBroadcastNotifier always has an active menu to send.
     */
    private ActiveMenu activeMenu = new ActiveMenu();
    private NotificationSettings notificationSettings;

    /**
     * Working buffers for results assembled from several notifications. A slot fills as records
     * arrive, is handed to WatchService when complete, and is then set back to null.
     */
    private final Race[] races = new Race[5];
    private final Rally[] rallies = new Rally[5];
    /**
     * A single slot, since regularity rally records carry no rally number.
     */
    private final RegRally[] regRallies = new RegRally[1];
    private RacingSettings racingSettings;
    /**
     * -1 means no value has been received; triggerBroadcastNotifier skips either value while it is
     * still -1.
     */
    private int synchroHour=-1;
    private int batteryLevel=-1;

    // TIME INCREMENT FOR THE BROADCAST
    private Timer incrementSecondTimer;

    // FAKE OUT SPECIAL
    private static final int FAKE_LATENCY = 100;
    public static final boolean IS_FAKE = false;


    // DFU COMMAND
    private static final byte[] DFU_START_COMMAND = new byte[] { (byte) 0x01, (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF };
    /**
     * requestCommand compares DFU writes byte for byte against these two payloads to switch
     * isDFUProcessing on or off; any other DFU payload leaves the mode unchanged.
     */
    private static final byte[] DFU_STOP_COMMAND = new byte[] { (byte) 0x05, (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF };


    // REFRESH LATEST ACTIVITY TIMESTAMP
    private void refreshLastActivityTimestamp() {
        // Records the activity time and re-arms a single delayed check that force-closes the GATT
        // once the link has been idle too long.
        lastActivityTimestamp = System.currentTimeMillis();
        // Removing every pending callback on disconnectHandler keeps only one timeout runnable
        // alive, so the check runs one full period after the latest activity.
        disconnectHandler.removeCallbacksAndMessages(null);
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // With the 241000 ms delay and no refresh since posting, the elapsed time is at
                // least 241000 ms, which exceeds the 240000 ms limit.
                if((System.currentTimeMillis() - lastActivityTimestamp) > MAX_INACTIVITY_TIME_TO_DISCONNECT) {
                    if (BluetoothService.this.mBluetoothGatt != null) {
                        Timber.e("TIMEOUT: FORCE DISCONNECT");
                        // State is reset and announced before the GATT is closed. The reconnect
                        // logic in onConnectionStateChange is not run from this path, so an idle
                        // timeout does not reconnect.
                        isConnected = false;
                        isQueueProcessing = false;
                        broadcastConnectionStatus();
                        BluetoothService.this.mBluetoothGatt.close();
                        BluetoothService.this.mBluetoothGatt = null;
                    }
                }
            }};
        disconnectHandler.postDelayed(timeoutRunnable, MAX_INACTIVITY_TIME_TO_DISCONNECT+1000);
    }

    // REFRESH DEVICE TO HANDLE SERVICE CHANGE
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        // Invokes BluetoothGatt's non-public refresh method through reflection to drop the cached
        // service table; returns false when the call fails or throws.
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        }
        catch (Exception e) {
            Timber.e("An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Creates both handlers and starts listening for adapter state changes; the receiver
     * registered here is unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        mainThreadHandler = new Handler(Looper.getMainLooper());
        // new Handler() binds to the looper of the calling thread, which for onCreate is the main
        // thread, so inactivity checks also run there.
        disconnectHandler = new Handler();
        isServiceClosed = false;

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStatusReceiver, filter);

        super.onCreate();
    }

    /**
     * Posts to the main looper. connect, close, service discovery and disconnect cleanup all go
     * through it, so GATT setup and teardown happen on one thread in posting order.
     */
    private void runOnUiThread(Runnable runnable) {
        mainThreadHandler.post(runnable);
    }

    /**
     * LocalBroadcastManager delivers only within this app's process; every ACTION_* intent from
     * this class is sent through here.
     */
    private void sendBroadcastMessage(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // BLUETOOTH GATT CALLBACK
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // On connect, service discovery starts, but isConnected stays false until
        // onServicesDiscovered succeeds. On disconnect, queue state is reset and the status is
        // broadcast. Then, within the retry limit and while Bluetooth is on, the service waits 2 s
        // and reconnects to bluetoothAddress.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // After close, state changes are ignored, so a late disconnect cannot start a
            // reconnect.
            if(isServiceClosed) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Timber.d("CONNECTED");
                // Resetting to 0 gives each successful connection a fresh budget of
                // MAX_RECONNECTION attempts.
                autoReconnectCpt = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Timber.d("Attempting to start service discovery:" + BluetoothService.this.mBluetoothGatt.discoverServices());
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // IF DFU ON PROGRESS, FORCE CLEAR PENDING COMMANDS
                Timber.e("**********************");
                Timber.e("**** DISCONNECTED ****");
                Timber.e("**********************");
                // Pending commands are dropped only in DFU mode. Otherwise they stay queued,
                // including the one that was in flight, and are executed again after the next
                // successful discovery.
                if(isDFUProcessing) {
                    commandQueue.clear();
                    Timber.e("DFU STOP PROCESSING / CLEAR PENDING COMMANDS");
                }

                // UPDATE UI STATUS
                isConnected = false;
                isDFUProcessing = false;
                isQueueProcessing = false;
                broadcastConnectionStatus();

                // AUTO RECONNECTION, LIMITED TO MAX_RECONNECTION ATTEMPTS
                if(autoReconnectCpt >= MAX_RECONNECTION) {
                    // Worked example: after a connection the counter is 0. Disconnects seen at 0
                    // through 9 each retry and raise it to 1 through 10, so ten attempts are made;
                    // the disconnect seen at 10 returns here. Before any connection the counter
                    // starts at 1, which allows nine attempts.
                    return;
                }

                // CLOSE CURRENT GATT SINCE IT HAS BEEN DISCONNECTED
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The old GATT is closed and nulled first, so the later connect creates a
                        // fresh GATT instead of reusing this one. Both steps post to the main
                        // thread, and this post is queued before connect's.
                        if (BluetoothService.this.mBluetoothGatt != null) {
                            BluetoothService.this.mBluetoothGatt.close();
                            BluetoothService.this.mBluetoothGatt = null;
                        }
                    }
                });

                // With Bluetooth off nothing is retried; the client hears onBluetoothEnabled later
                // from bluetoothStatusReceiver instead.
                if(isBluetoothEnabled) {
                    try {
                        // The 2 s pause blocks the thread that delivered this callback.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Crashlytics.logException(e);
                    }
                    // close may have run during the pause and cleared bluetoothAddress; checking
                    // again prevents a reconnect after teardown.
                    if(isServiceClosed) return;
                    Timber.e("CONNECTION RETRIEVAL:"+bluetoothAddress);
                    autoReconnectCpt++;
                    connect(bluetoothAddress);
                }

            }
        }

        // This is the only place the service becomes connected. The client's communicateWithCaller
        // runs unless its isNotification flag is set, the status is broadcast and queued commands
        // start. The inactivity timer is armed on failure too.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Timber.d("SERVICES_DISCOVERED: STATUS:" + status + " - " + BluetoothService.this.getSupportedGattServices());
                isConnected = true;
                if(bluetoothServiceConnection!=null && !bluetoothServiceConnection.isNotification) bluetoothServiceConnection.communicateWithCaller();
                broadcastConnectionStatus();
                if(!isQueueProcessing) processQueue();
            } else {
                Timber.e("onServicesDiscovered FAIL:" + status);
            }
            refreshLastActivityTimestamp();
        }

        // Completion of a queued read. The value is decoded on success, and the queue advances
        // whatever the status, so a failed read does not block later commands.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Timber.d("CHARACTERISTIC_READ(" + status + "):" + characteristic.getUuid() + "_"+ BluetoothService.this.getSupportedGattServices());
                handleDataReceived(characteristic);
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Timber.e("onCharacteristicRead FAIL:" + status);
            }
            processNext();
            refreshLastActivityTimestamp();
        }

        // Unsolicited notifications share the decoding path with reads. They do not advance the
        // queue or refresh the activity timestamp, because no queued command waits for them.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
            Timber.d("CHARACTERISTIC_CHANGED:" + characteristic.getUuid());
            handleDataReceived(characteristic);
        }

        // Completion of a queued write. On success, the UUID of the written characteristic selects
        // which ACTION_* broadcast carries EXTRA_WRITED true; characteristics not listed here
        // produce no broadcast.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            UUID characteristicUUID = characteristic.getUuid();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Timber.d("CHARACTERISTIC_WRITED: "+characteristic.getUuid());

                if(characteristicUUID.equals(CharFenriro.FENRIRO_TIME)) {
                    sendBroadcastMessage(new Intent(ACTION_TIME).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriro.FENRIRO_ALARM_COMMAND)) {
                    sendBroadcastMessage(new Intent(ACTION_ALARM).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriro.FENRIRO_GENERALSETTINGS)) {
                    sendBroadcastMessage(new Intent(ACTION_GENERALSETTINGS).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroExtended.FENRIRO_CHRONOADD)) {
                    sendBroadcastMessage(new Intent(ACTION_CHRONOADD).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroExtended.FENRIRO_CHRONO_COMMAND)) {
                    sendBroadcastMessage(new Intent(ACTION_CHRONO).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroExtended.FENRIRO_CHRONOFLIGHT_COMMAND)) {
                    sendBroadcastMessage(new Intent(ACTION_CHRONOFLIGHT).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroExtended.FENRIRO_CDCU)) {
                    sendBroadcastMessage(new Intent(ACTION_CDCU).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroExtended.FENRIRO_TIMER)) {
                    sendBroadcastMessage(new Intent(ACTION_TIMER).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroExtended.FENRIRO_NOTIFICATION_SETTINGS)) {
                    sendBroadcastMessage(new Intent(ACTION_NOTIFICATION_SETTINGS).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroExtended.FENRIRO_NOTIFICATION)) {
                    sendBroadcastMessage(new Intent(ACTION_NOTIFICATION).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroExtended.FENRIRO_RACING_COMMAND)) {
                    // One racing command characteristic serves races, rallies and regularity
                    // rallies, so all three listeners get the acknowledgement.
                    sendBroadcastMessage(new Intent(ACTION_RACE).putExtra(EXTRA_WRITED, true));
                    sendBroadcastMessage(new Intent(ACTION_RALLY).putExtra(EXTRA_WRITED, true));
                    // SINCE BOTH NOTIFICATION USE THE SAME COMMAND, LAUNCH ALSO REGRALLY NOTIFICATION
                    sendBroadcastMessage(new Intent(ACTION_REGRALLY).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroExtended.FENRIRO_RACING_SETTINGS)) {
                    sendBroadcastMessage(new Intent(ACTION_RACING_SETTINGS).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroExtended.FENRIRO_REGRALLY_CONFIG)) {
                    sendBroadcastMessage(new Intent(ACTION_REGRALLY_CONFIG).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroDFU.FENRIRO_DFUOTA_COMMAND)) {
                    sendBroadcastMessage(new Intent(ACTION_DFU_COMMAND).putExtra(EXTRA_WRITED, true));
                }
                else if(characteristicUUID.equals(CharFenriroDFU.FENRIRO_DFUOTA_TX)) {
                    sendBroadcastMessage(new Intent(ACTION_DFU_TX).putExtra(EXTRA_WRITED, true));
                }
            }
            else {
                Timber.e("CHARACTERISTIC_WRITED: ERROR( "+status+"): "+characteristic.getUuid());
            }

            // This block runs on success and failure alike, so DFU listeners receive false when a
            // write fails; on success they receive true from this block as well as from the branch
            // above.
            if(characteristicUUID.equals(CharFenriroDFU.FENRIRO_DFUOTA_COMMAND)) {
                sendBroadcastMessage(new Intent(ACTION_DFU_COMMAND).putExtra(EXTRA_WRITED, status == BluetoothGatt.GATT_SUCCESS));
            }
            else if(characteristicUUID.equals(CharFenriroDFU.FENRIRO_DFUOTA_TX)) {
                sendBroadcastMessage(new Intent(ACTION_DFU_TX).putExtra(EXTRA_WRITED, status == BluetoothGatt.GATT_SUCCESS));
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Timber.e("onCharacteristicWrite FAIL:" + status);
            }
            processNext();
            refreshLastActivityTimestamp();
        }

        // Completion of the configuration descriptor write issued for a CommandNotification; the
        // queue advances whatever the status.
        @Override
        public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Timber.d("DESCRIPTOR_WRITE:"+ descriptor.getUuid() + " - STATUS: "+ status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Timber.e("onDescriptorWrite FAIL:" + status);
            }
            processNext();
            refreshLastActivityTimestamp();
        }

    };

    /**
     * onBind returns this binder, which hands in-process clients the service instance itself; they
     * use it to call initialize, connect, requestCommand and the setters.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * The receiver is always unregistered. close is skipped when isServiceClosed shows it has
     * already run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothStatusReceiver);
        if(isServiceClosed) return;
        close();
    }

    /**
     * Keeps isBluetoothEnabled in step with the adapter. STATE_TURNING_ON and unknown states leave
     * the flag unchanged; STATE_ON also notifies the client, which is how an enable request from
     * initialize completes.
     */
    private final BroadcastReceiver bluetoothStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields BluetoothAdapter.ERROR, which matches no case and changes
                // nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        isBluetoothEnabled = false;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        isBluetoothEnabled = true;
                        bluetoothServiceConnection.onBluetoothEnabled();
                        break;
                }
            }
        }
    };

    /**
     * Routes raw characteristic bytes by UUID to the handler for that data; characteristics not
     * listed are only logged. GSS_NOTIFY multiplexes several kinds of data: its first byte is a
     * GSS_* code and the rest is the payload.
     */
    private void handleDataReceived(BluetoothGattCharacteristic characteristic) {

        byte [] characteristicData = characteristic.getValue();
        UUID characteristicUuid = characteristic.getUuid();

        Timber.d("DATA_RECEIVED("+characteristicData.length+"):" + Utils.getStringRepresentation(characteristicData));

        // HANDLE RECEIVED DATA
        // HANDLE FENRIRO SERVICE CHARACTERISTICS
        if(characteristicUuid.equals(CharFenriro.FENRIRO_TIME)) {
            handleTime(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriro.FENRIRO_ALARM_NOTIF)) {
            handleAlarm(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriro.FENRIRO_GENERALSETTINGS)) {
            handleGeneralSettings(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriro.FENRIRO_GSS_NOTIFY)) {
            // Example: a packet of 0x11 followed by n bytes reaches handleActiveMenu with only
            // those n bytes. The two swap codes carry no payload.
            switch (characteristicData[0]) {
                case GSS_TIME: handleTime(Arrays.copyOfRange(characteristicData, 1, characteristicData.length)); break;
                case GSS_ALARM: handleAlarm(Arrays.copyOfRange(characteristicData, 1, characteristicData.length)); break;
                case GSS_NOTIFICATION_SETTINGS: handleNotificationSettings(Arrays.copyOfRange(characteristicData, 1, characteristicData.length)); break;
                case GSS_CHRONOFLIGHT_SETTINGS: handleChronoFlightSettings(Arrays.copyOfRange(characteristicData, 1, characteristicData.length)); break;
                case GSS_ACTIVE_MENU: handleActiveMenu(Arrays.copyOfRange(characteristicData, 1, characteristicData.length)); break;
                case GSS_SYNCHRO_COMPLETE: handleSynchronizationHour(Arrays.copyOfRange(characteristicData, 1, characteristicData.length)); break;
                case GSS_SWAP_COMPLETE: handleSwapComplete(); break;
                case GSS_SWAP_START: handleSwapStart(); break;
                case GSS_GENERALSETTINGS: handleGeneralSettings(Arrays.copyOfRange(characteristicData, 1, characteristicData.length)); break;
                default:
                    Timber.e("UNHANDLED GSS:"+(characteristicData.length-1)+"):"+ Utils.getStringRepresentation(Arrays.copyOfRange(characteristicData, 1, characteristicData.length)));
                    break;
            }
        }
        else if(characteristicUuid.equals(CharFenriro.FENRIRO_ACTIVEMENU)) {
            handleActiveMenu(characteristicData);
        }
        // HANDLE FENRIRO EXTENDED SERVICE CHARACTERISTICS
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_CHRONOADD)) {
            handleChronoAdd(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_CHRONO_NOTIF)) {
            handleChrono(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_CHRONOFLIGHT_NOTIF)) {
            handleChronoFlight(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_CHRONOFLIGHT_AIRPORT_NOTIF)) {
            handleChronoFlightAirport(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_CDCU)) {
            handleCDCU(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_TIMER)) {
            handleTimer(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_NOTIFICATION_SETTINGS)) {
            handleNotificationSettings(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_RACE_NOTIF)) {
            // Each race notification holds two 7-byte records, at offsets 0 and 7, handled in
            // order. Arrays.copyOfRange zero-fills any record that runs past the end of the
            // packet.
            for (int i = 0; i < 2; i++) {
                int start = 7 * i;
                handleRace(Arrays.copyOfRange(characteristicData, start, start + 7));
            }
        }
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_RALLY_NOTIF)) {
            for (int i = 0; i < 2; i++) {
                int start = 7*i;
                handleRally(Arrays.copyOfRange(characteristicData, start, start+7));
            }
        }
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_REGRALLY_NOTIF)) {
            for (int i = 0; i < 2; i++) {
                // Regularity rally records are 9 bytes: a header byte followed by two 4-byte
                // values.
                int start = 9*i;
                handleRegRally(Arrays.copyOfRange(characteristicData, start, start+9));
            }
        }
        else if(characteristicUuid.equals(CharFenriroExtended.FENRIRO_RACING_SETTINGS)) {
            handleRacingSettings(characteristicData);
        }
        // HANDLE BATTERY SERVICE CHARACTERISTICS
        else if(characteristicUuid.equals(CharBattery.BATTERY_LEVEL)) {
            handleBatteryLevel(characteristicData);
        }
        else if(characteristicUuid.equals(CharFenriroDFU.FENRIRO_DFUOTA_RESULT)) {
            handleDFUResult(characteristicData);
        }

    }

    // *******************************************
    // DATA HANDLING METHODS
    // *******************************************
    private void handleTime(byte[] data) {
        // Stores the decoded time, rebuilds utcCalendar from it and restarts the ticker, so later
        // ticks count from this packet.
        time = ServiceReader.readTime(data);
        utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int dayOfMonth = time.getDay();
        // Calendar months are zero-based, so a watch month of 1 becomes index 0; the watch year is
        // offset from 2000.
        int month = time.getMonth()-1;
        int year = time.getYear()+2000;
        // Only date and time-of-day fields are set. The milliseconds keep the value from
        // getInstance, and startTimeTicking uses them to align its first tick.
        utcCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
        utcCalendar.set(Calendar.MONTH,month);
        utcCalendar.set(Calendar.YEAR,year);
        utcCalendar.set(Calendar.HOUR_OF_DAY, time.getHour());
        utcCalendar.set(Calendar.MINUTE, time.getMinute());
        utcCalendar.set(Calendar.SECOND, time.getSecond());
        startTimeTicking();
        broadcastTime();
    }

    private void broadcastTime() {
        Intent intent = new Intent(ACTION_TIME);
        intent.putExtra(EXTRA_TIME, time);
        sendBroadcastMessage(intent);
    }

    /**
     * Alarms arrive one per notification, and an id of -1 ends the list. The end marker turns
     * alarm notifications off and, if no time has arrived yet, writes ServiceWriter's trigger
     * payload to the time characteristic so the watch sends it.
     */
    private void handleAlarm(byte[] data) {
        Alarm alarm = ServiceReader.readAlarm(data);
        int currentNotificationAlarm = alarm.getAlarmId();
        if(currentNotificationAlarm == -1) {
            requestCommand(new CommandNotification(CharFenriro.FENRIRO_ALARM_NOTIF, false));
            if(utcCalendar==null) {
                Timber.e("ALARMS RECEIVED BUT TIME NOT -> RE-ASK THE WATCH");
                byte[] dataSend = ServiceWriter.triggerTimeNotification();
                requestCommand(new CommandWrite(CharFenriro.FENRIRO_TIME, dataSend));
            }
        }
        else {
            // Ids 0 to 6 fit the array; 7 or more are logged and dropped.
            if(currentNotificationAlarm>alarms.length-1) {
                Timber.e("ALARM RECEIVED IS TOO BIG");
                return;
            }
            alarms[currentNotificationAlarm] = alarm;
            broadcastAlarm(currentNotificationAlarm);
        }
    }

    private void broadcastAlarm(int index) {
        Timber.e("Broadcast alarm:"+index);
        Intent intent = new Intent(ACTION_ALARM);
        intent.putExtra(EXTRA_ALARM, alarms[index]);
        sendBroadcastMessage(intent);
    }

    private void handleChronoAdd(byte[] data) {
        chronoAdd = ServiceReader.readChronoAdd(data);
        broadcastChronoAdd();
    }

    private void broadcastChronoAdd() {
        Intent intent = new Intent(ACTION_CHRONOADD);
        intent.putExtra(EXTRA_CHRONOADD, chronoAdd);
        sendBroadcastMessage(intent);
    }

    private void handleChrono(byte[] data) {
        // FIRST RUN RECEIVED: CLEAR PREVIOUS DATA
        int currentNotificationChrono = data[0]&0x7F;
        // The index is the first byte with its top bit masked off, so 0x83 gives 3. Index 0 starts
        // a new download, so entries and summaries from the previous one are cleared first.
        if(currentNotificationChrono==0) {
            for (int i = 0; i < chronos.length; i++) {
               chronos[i] = null;
            }
            chronoSummaryTotal = null;
            chronoSummaryStart = null;
            chronoSummaryDistance = null;
        }
        // Indices 0 to 49 are entries, broadcast one at a time, and 50 and 51 are summaries. 52 is
        // the last summary and also turns chrono notifications off. Indices 53 to 127 are ignored.
        if(currentNotificationChrono < 50) {
            chronos[currentNotificationChrono] = ServiceReader.readChrono(data);
            broadcastChrono(currentNotificationChrono);
        }
        else if(currentNotificationChrono==50) {
            chronoSummaryTotal = ServiceReader.readChronoSummaryTotal(data);
            broadcastChronoSummaryTotal();
        }
        else if(currentNotificationChrono==51) {
            chronoSummaryStart = ServiceReader.readChronoSummaryStart(data);
            broadcastChronoSummaryStart();
        }
        else if(currentNotificationChrono==52) {
            requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_CHRONO_NOTIF, false));
            chronoSummaryDistance = ServiceReader.readChronoSummaryDistance(data);
            broadcastChronoSummaryDistance();
        }
    }

    private void broadcastChrono(int index) {
        Intent intent = new Intent(ACTION_CHRONO);
        intent.putExtra(EXTRA_CHRONO, chronos[index]);
        sendBroadcastMessage(intent);
    }

    private void broadcastChronoSummaryTotal() {
        Intent intent = new Intent(ACTION_CHRONO);
        intent.putExtra(EXTRA_CHRONOSUMMARYTOTAL, chronoSummaryTotal);
        sendBroadcastMessage(intent);
    }

    private void broadcastChronoSummaryStart() {
        Intent intent = new Intent(ACTION_CHRONO);
        intent.putExtra(EXTRA_CHRONOSUMMARYSTART, chronoSummaryStart);
        sendBroadcastMessage(intent);
    }

    private void broadcastChronoSummaryDistance() {
        Intent intent = new Intent(ACTION_CHRONO);
        intent.putExtra(EXTRA_CHRONOSUMMARYDISTANCE, chronoSummaryDistance);
        sendBroadcastMessage(intent);
    }

    private void handleChronoFlightSettings(byte[] data) {
        chronoFlightSettings = ServiceReader.readChronoFlightSettings(data);
        broadcastChronoFlightSettings();
    }

    /**
     * Public so a caller can re-send the cached settings; it broadcasts null when none have been
     * received.
     */
    public void broadcastChronoFlightSettings() {
        Intent intent = new Intent(ACTION_CHRONOFLIGHT);
        intent.putExtra(EXTRA_CHRONOFLIGHTSETTINGS, chronoFlightSettings);
        sendBroadcastMessage(intent);
    }

    private void broadcastChronoFlight(int index) {
        Intent intent = new Intent(ACTION_CHRONOFLIGHT);
        intent.putExtra(EXTRA_CHRONOFLIGHTS, chronoFlights[index]);
        sendBroadcastMessage(intent);
    }

    /**
     * Flights are indexed by the low 5 bits of the first byte, and index 0 clears earlier entries.
     * Entries are only stored here; each one is broadcast when its airport record arrives. Indices
     * 20 to 31 end the list: flight notifications are turned off and EXTRA_CHRONOFLIGHT_END is
     * broadcast.
     */
    private void handleChronoFlight(byte[] data) {
        // FIRST FLIGHT RECEIVED: CLEAR PREVIOUS DATA
        int currentNotificationChronoFlight = data[0]&0x1F;
        if(currentNotificationChronoFlight == 0) {
            for (int i = 0; i < chronoFlights.length; i++) {
                chronoFlights[i] = null;
            }
        }
        if(currentNotificationChronoFlight < 20) {
            // The decoding layout depends on the firmware version reported in generalSettings, as
            // decided by isChronoFlightV2.
            chronoFlights[currentNotificationChronoFlight] = isChronoFlightV2() ? ServiceReader.readChronoFlight(data) : ServiceReader.readChronoFlightOld(data);
        }
        else {
            requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_CHRONOFLIGHT_NOTIF, false));
            broadcastChronoFlightEnd();
        }
    }

    /**
     * An airport record fills in the flight already stored at the same index, so it has to follow
     * that flight's record. Index 20 or more turns airport notifications off.
     */
    private void handleChronoFlightAirport(byte[] data) {
        int currentFlightAirportNotification = data[0];
        // The index byte is read signed, so 0x80 to 0xFF become negative and are rejected here.
        if(currentFlightAirportNotification < 0) {
            Timber.e("CHRONOFLIGHT AIRPORT RECEIVED IS OUT OF RANGE");
            return;
        }
        if(currentFlightAirportNotification < 20) {
            ChronoFlight chronoFlight = ServiceReader.readChronoFlightAirport(data);
            chronoFlights[currentFlightAirportNotification].setTakeoffAirport(chronoFlight.getTakeoffAirport());
            chronoFlights[currentFlightAirportNotification].setLandingAirport(chronoFlight.getLandingAirport());
            broadcastChronoFlight(currentFlightAirportNotification);
        }
        else {
            requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_CHRONOFLIGHT_AIRPORT_NOTIF, false));
        }
    }

    private void broadcastChronoFlightEnd() {
        Intent intent = new Intent(ACTION_CHRONOFLIGHT);
        intent.putExtra(EXTRA_CHRONOFLIGHT_END, true);
        sendBroadcastMessage(intent);
    }

    private void handleCDCU(byte[] data) {
        // As with flights, the CDCU layout is chosen by firmware version, here through isCDCUV2.
        cdcu = isCDCUV2()?ServiceReader.readCDCU(data):ServiceReader.readCDCUOld(data);
        broadcastCDCU();
    }

    private void broadcastCDCU() {
        Intent intent = new Intent(ACTION_CDCU);
        intent.putExtra(EXTRA_CDCU, cdcu);
        sendBroadcastMessage(intent);
    }

    private void handleTimer(byte[] data) {
        timer = ServiceReader.readTimer(data);
        broadcastTimer();
    }

    private void broadcastTimer() {
        Intent intent = new Intent(ACTION_TIMER);
        intent.putExtra(EXTRA_TIMER, timer);
        sendBroadcastMessage(intent);
    }

    // *******************************************
    // GENERAL SETTINGS
    // *******************************************

    private void handleGeneralSettings(byte[] data) {
        generalSettings = ServiceReader.readGeneralSettings(data);
        broadcastGeneralSettings();
    }

    private void broadcastGeneralSettings() {
        Intent intent = new Intent(ACTION_GENERALSETTINGS);
        intent.putExtra(EXTRA_GENERALSETTINGS, generalSettings);
        sendBroadcastMessage(intent);
    }

    private void handleSynchronizationHour(byte[] data) {
        synchroHour = ServiceReader.readSynchronizationHour(data);
        broadcastSynchronizationHour();
    }

    private void broadcastSynchronizationHour() {
        Intent intent = new Intent(ACTION_SYNCHRONIZATION);
        intent.putExtra(EXTRA_SYNCHROHOUR, synchroHour);
        sendBroadcastMessage(intent);
    }

    private void handleSwapStart() {
        Intent intent = new Intent(ACTION_SWAP);
        intent.putExtra(EXTRA_SWAPSTARTED, true);
        sendBroadcastMessage(intent);
    }

    /**
     * With no cached time nothing is swapped, and only the completion broadcast is sent.
     */
    private void handleSwapComplete() {
        // The watch sends no time after a swap: the known time takes the swapped zones here
        if(time!=null) setTime(time.getTime2HourOffset(), time.getTime2MinuteOffset(), time.getTime1HourOffset(), time.getTime1MinuteOffset());
        Intent intent = new Intent(ACTION_SWAP);
        intent.putExtra(EXTRA_SWAPCOMPLETE, true);
        sendBroadcastMessage(intent);
    }

    private void handleActiveMenu(byte[] data) {
        activeMenu =  ServiceReader.readActiveMenu(data);
        broadcastActiveMenu();
    }

    private void broadcastActiveMenu() {
        Intent intent = new Intent(ACTION_ACTIVEMENU);
        intent.putExtra(EXTRA_ACTIVEMENU, activeMenu);
        sendBroadcastMessage(intent);
    }

    private void handleNotificationSettings(byte[] data) {
        notificationSettings =  ServiceReader.readNotificationSettings(data);
        broadcastNotificationSettings();
    }

    private void broadcastNotificationSettings() {
        Intent intent = new Intent(ACTION_NOTIFICATION_SETTINGS);
        intent.putExtra(EXTRA_NOTIFICATIONSETTINGS, notificationSettings);
        sendBroadcastMessage(intent);
    }

    // *******************************************
    // RACES HANDLING METHOD
    // *******************************************
    private void handleRace(byte[] data) {

        // A record is a header of race, lap and split numbers followed by a 4-byte value. A race
        // is assembled across many records and handed on when its lap-82 record arrives.
        int raceNumber = data[0];
        int lapNumber = data[1];
        int splitNumber = data[2];
        Timber.e("RACE: raceNumber="+raceNumber+", lapNumber="+lapNumber+", splitNumber="+splitNumber);

        // The first record of a download, race 0 lap 0 split 0, clears the buffers and the races
        // stored in WatchService. It then falls through and is stored as that lap's first split.
        if(raceNumber==0 && lapNumber==0 && splitNumber==0){
            for (int i = 0; i < races.length; i++) { races[i] = null; }
            WatchService.getInstance(getApplicationContext()).clearRaces();
        }

        // A header of three 0xFF bytes, read as -1, ends the download: race notifications are
        // turned off and the end marker is broadcast.
        if((raceNumber==-1 && lapNumber==-1 && splitNumber==-1)) {
            requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_RACE_NOTIF, false));
            broadcastRaceEnd();
            return;
        }

        if(raceNumber < 0 || raceNumber >= races.length) {
            Timber.e("RACE RECEIVED IS OUT OF RANGE");
            return;
        }

        if(races[raceNumber]==null){
            races[raceNumber] = new Race();
        }

        // Lap 81 carries the race departure timestamp, with the raw value scaled by 1000.
        if(lapNumber==81) {
            races[raceNumber].setDepartureTimestamp(ServiceReader.bytesToLong(data[3], data[4], data[5], data[6])*1000);
        }
        else if(lapNumber==82) {
            races[raceNumber].setLength(ServiceReader.bytesToInt32(data[3], data[4], data[5]));
            races[raceNumber].setMiles(data[6]==1);
            long minValue = Long.MAX_VALUE;
            int indexBestLap = 0;
            for (int i = 0; i < races[raceNumber].getLaps().size(); i++) {
                if(races[raceNumber].getLaps().get(i).getTotalTime()<minValue) {
                    minValue = races[raceNumber].getLaps().get(i).getTotalTime();
                    indexBestLap = i;
                }
            }
            races[raceNumber].getLaps().get(indexBestLap).setBestLap(true);
            broadcastRace(raceNumber);
        }
        else {
            // Only one lap is appended per record, so laps must arrive in order without gaps. With
            // two laps stored, lap 2 appends a third, and get(lapNumber) then finds it.
            if(races[raceNumber].getLaps().size() <= lapNumber) {
                races[raceNumber].getLaps().add(new RaceLap());
            }
            // Split 21 is appended after the last split, and its segment is the difference from
            // that split. Example: raw 420 scales by 10 to 4200; after a split of 1500 the segment
            // is 2700.
            if(splitNumber==21) {
                long splitTime = ServiceReader.bytesToLong(data[3], data[4], data[5], data[6])*10;
                RaceSplit raceSplit = new RaceSplit();
                raceSplit.setSplitTime(splitTime);
                List<RaceSplit> splits = races[raceNumber].getLaps().get(lapNumber).getSplits();
                if(splits.size()==0) {
                    raceSplit.setSegmentTime(raceSplit.getSplitTime());
                }
                else {
                    raceSplit.setSegmentTime(raceSplit.getSplitTime()-splits.get(splits.size()-1).getSplitTime());
                }
                races[raceNumber].getLaps().get(lapNumber).addSplit(raceSplit);
            }
            else {
                // Other split numbers are positional. Split n's segment subtracts split n-1, which
                // must already be stored; split 0's segment equals its split time.
                RaceSplit raceSplit = new RaceSplit();
                raceSplit.setSplitTime(ServiceReader.bytesToLong(data[3], data[4], data[5], data[6])*10);
                if(splitNumber==0) {
                    raceSplit.setSegmentTime(raceSplit.getSplitTime());
                }
                else {
                    raceSplit.setSegmentTime(raceSplit.getSplitTime()-races[raceNumber].getLaps().get(lapNumber).getSplits().get(splitNumber-1).getSplitTime());
                }
                races[raceNumber].getLaps().get(lapNumber).addSplit(raceSplit);
            }
        }

    }

    /**
     * Persists the finished race to WatchService, broadcasts it and frees the slot, so a later
     * record with the same race number starts a new Race.
     */
    private void broadcastRace(int index) {
        if(races[index]!=null) WatchService.getInstance(getApplicationContext()).addRace(races[index]);
        Intent intent = new Intent(ACTION_RACE);
        intent.putExtra(EXTRA_RACE, races[index]);
        sendBroadcastMessage(intent);
        races[index] = null;
    }

    private void broadcastRaceEnd() {
        Intent intent = new Intent(ACTION_RACE);
        intent.putExtra(EXTRA_RACE_END, true);
        sendBroadcastMessage(intent);
    }

    // *******************************************
    // RALLY HANDLING METHOD
    // *******************************************
    private void handleRally(byte[] data) {

        // Rally records use the same 7-byte layout as races. Stage 51 closes a rally with its
        // overall penalty. Within a stage, split numbers 21 to 24 carry the departure timestamp,
        // an appended split, the stage penalty and the fixed time; other numbers are positional
        // splits.
        int rallyNumber = data[0];
        int stageNumber = data[1];
        int splitNumber = data[2];
        Timber.e("RALLY: rallyNumber="+rallyNumber+", stageNumber="+stageNumber+", splitNumber="+splitNumber);

        // Rally 0 stage 0 split 0 clears the buffers and the stored rallies, then is processed as
        // a normal split.
        if(rallyNumber==0 && stageNumber==0 && splitNumber==0){
            for (int i = 0; i < rallies.length; i++) { rallies[i] = null; }
            WatchService.getInstance(getApplicationContext()).clearRallies();
        }

        if((rallyNumber==-1 && stageNumber==-1 && splitNumber==-1)) {
            requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_RALLY_NOTIF, false));
            broadcastRallyEnd();
            return;
        }

        if(rallyNumber < 0 || rallyNumber >= rallies.length) {
            Timber.e("RALLY RECEIVED IS OUT OF RANGE");
            return;
        }

        if(rallies[rallyNumber]==null){
            rallies[rallyNumber] = new Rally();
        }

        if(stageNumber==51) {
            rallies[rallyNumber].setPenalty(ServiceReader.bytesToLong(data[3], data[4], data[5], data[6])*1000);
            broadcastRally(rallyNumber);
        }
        else {
            // One stage is appended per record, so stage numbers must arrive in ascending order
            // without gaps.
            if(rallies[rallyNumber].getStages().size() <= stageNumber) {
                rallies[rallyNumber].addStage(new RallyStage());
            }
            if(splitNumber==21) {
                rallies[rallyNumber].getStages().get(stageNumber).setDepartureTimestamp(ServiceReader.bytesToLong(data[3], data[4], data[5], data[6])*1000);
            }
            else if(splitNumber==22) {
                // Split times are scaled by 10; timestamps, penalties and fixed times are scaled
                // by 1000.
                long splitTime = ServiceReader.bytesToLong(data[3], data[4], data[5], data[6])*10;
                RallySplit rallySplit = new RallySplit();
                rallySplit.setSplitTime(splitTime);
                List<RallySplit> splits = rallies[rallyNumber].getStages().get(stageNumber).getSplits();
                if(splits.size()==0) {
                    rallySplit.setSegmentTime(rallySplit.getSplitTime());
                }
                else {
                    rallySplit.setSegmentTime(rallySplit.getSplitTime()-splits.get(splits.size()-1).getSplitTime());
                }
                rallies[rallyNumber].getStages().get(stageNumber).addSplit(rallySplit);
            }
            else if(splitNumber==23) {
                rallies[rallyNumber].getStages().get(stageNumber).setPenalty(ServiceReader.bytesToLong(data[3], data[4], data[5], data[6])*1000);
            }
            else if(splitNumber==24) {
                rallies[rallyNumber].getStages().get(stageNumber).setFixedTime(ServiceReader.bytesToLong(data[3], data[4], data[5], data[6])*1000);
            }
            else {
                RallySplit rallySplit = new RallySplit();
                rallySplit.setSplitTime(ServiceReader.bytesToLong(data[3], data[4], data[5], data[6])*10);
                if(splitNumber==0) {
                    rallySplit.setSegmentTime(rallySplit.getSplitTime());
                }
                else {
                    // Same positional rule as races: split n subtracts split n-1 of the same
                    // stage.
                    rallySplit.setSegmentTime(rallySplit.getSplitTime()-rallies[rallyNumber].getStages().get(stageNumber).getSplits().get(splitNumber-1).getSplitTime());
                }
                rallies[rallyNumber].getStages().get(stageNumber).addSplit(rallySplit);
            }
        }
    }

    /**
     * Same hand-off as broadcastRace: persist, broadcast, then free the slot.
     */
    private void broadcastRally(int index) {
        if(rallies[index]!=null) WatchService.getInstance(getApplicationContext()).addRally(rallies[index]);
        Intent intent = new Intent(ACTION_RALLY);
        intent.putExtra(EXTRA_RALLY, rallies[index]);
        sendBroadcastMessage(intent);
        rallies[index] = null;
    }

    private void broadcastRallyEnd() {
        Intent intent = new Intent(ACTION_RALLY);
        intent.putExtra(EXTRA_RALLY_END, true);
        sendBroadcastMessage(intent);
    }

    // *******************************************
    // REGRALLY HANDLING METHOD
    // *******************************************
    private void handleRegRally(byte[] data) {

        // The first byte packs three fields: bits 0 to 5 are the child number, bit 6 the goal flag
        // and bit 7 the split flag. Example: 0xC5 gives child 5 with both flags 1, and 0x05 gives
        // child 5 with both flags 0.
        int currentNotificationChild = data[0]&0x3F;
        int isGoal = (data[0]&0x40)>>6;
        int isSplit = (data[0]&0x80)>>7;

        Timber.e("REGRALLY: childNumber="+currentNotificationChild);

        // Child 0 clears the regularity rallies stored in WatchService; the working slot itself is
        // reset only by broadcastRegRally.
        if(currentNotificationChild==0) {
            WatchService.getInstance(getApplicationContext()).clearRegRallies();
        }

        // A first byte of 0xFF ends the download. It masks to child 63, so it never triggers the
        // clear above. The assembled rally is published before the end marker.
        if(data[0]==-1) {
            requestCommand(new CommandNotification(CharFenriroExtended.FENRIRO_REGRALLY_NOTIF, false));
            broadcastRegRally(0);
            broadcastRegRallyEnd();
            return;
        }

        if(regRallies[0]==null){
            regRallies[0] = new RegRally();
            // The split flag is taken from the first record only, and it is true when bit 7 is
            // clear.
            regRallies[0].setSplit(isSplit==0?true:false);
        }

        // Child 31 carries the departure timestamp and the total time instead of a child entry.
        if(currentNotificationChild==31) {
            regRallies[0].setDepartureTimestamp(ServiceReader.bytesToLong(data[1], data[2], data[3], data[4])*1000);
            regRallies[0].setTotalTime(ServiceReader.bytesToLong(data[5], data[6], data[7], data[8])*1000);
        }
        else {
            RegRallyChild regRallyChild = new RegRallyChild();
            regRallyChild.setTargetTime(ServiceReader.bytesToLong(data[1], data[2], data[3], data[4])*1000);
            regRallyChild.setMeasuredTime(ServiceReader.bytesToLong(data[5], data[6], data[7], data[8])*1000);
            // Measured-time bytes that are all 0xFF mark the child as not achieved.
            regRallyChild.setAchieved(data[5]==-1 && data[6]==-1 && data[7]==-1 && data[8]==-1?false:true);
            regRallyChild.setGoal(isGoal==1?true:false);
            regRallies[0].addChild(regRallyChild);
        }
    }

    /**
     * If no record arrived before the end marker, the slot is null: nothing is persisted and null
     * is broadcast.
     */
    private void broadcastRegRally(int index) {
        if(regRallies[index]!=null) WatchService.getInstance(getApplicationContext()).addRegRally(regRallies[index]);
        Intent intent = new Intent(ACTION_REGRALLY);
        intent.putExtra(EXTRA_REGRALLY, regRallies[index]);
        sendBroadcastMessage(intent);
        regRallies[index] = null;
    }

    private void broadcastRegRallyEnd() {
        Intent intent = new Intent(ACTION_REGRALLY);
        intent.putExtra(EXTRA_REGRALLY_END, true);
        sendBroadcastMessage(intent);
    }

    // *******************************************
    // RACING SETTINGS HANDLING METHOD
    // *******************************************
    private void handleRacingSettings(byte[] data) {
        racingSettings = ServiceReader.readRacingSettings(data);
        broadcastRacingSettings();
    }

    public void broadcastRacingSettings() {
        Intent intent = new Intent(ACTION_RACING_SETTINGS);
        intent.putExtra(EXTRA_RACINGSETTINGS, racingSettings);
        sendBroadcastMessage(intent);
    }

    private void handleBatteryLevel(byte[] data) {
        batteryLevel = ServiceReader.readBatteryLevel(data);
        broadcastBatteryLevel();
    }

    private void broadcastBatteryLevel() {
        Intent intent = new Intent(ACTION_BATTERY);
        intent.putExtra(EXTRA_BATTERYLEVEL, batteryLevel);
        sendBroadcastMessage(intent);
    }

    /**
     * Only the second byte of the result packet is forwarded to listeners.
     */
    private void handleDFUResult(byte[] data) {
        Intent intent = new Intent(ACTION_DFU_RESULT);
        intent.putExtra(EXTRA_DFU_RESULT, data[1]);
        sendBroadcastMessage(intent);
    }

    private void broadcastConnectionStatus() {
        Intent intent = new Intent(ACTION_CONNECTIONSTATE);
        intent.putExtra(EXTRA_STATUSCONNECTED, isConnected);
        sendBroadcastMessage(intent);
    }

    // *******************************************
    // OTHER
    // *******************************************
    private boolean isChronoFlightV2() {
        // True when no settings are known, when unit*1000+decimal is at least 3029, or when both
        // parts are 0. Example: unit 3 with decimal 29 gives 3029 and the new layout, while unit 2
        // with decimal 999 gives 2999 and the old one.
        return generalSettings==null || generalSettings.getTiVersionUnit()*1000+generalSettings.getTiVersionDecimal()>=3029 || generalSettings.getTiVersionUnit()==0 && generalSettings.getTiVersionDecimal()==0;
    }

    private boolean isCDCUV2() {
        // Applies the same version rule as isChronoFlightV2.
        return generalSettings==null || generalSettings.getTiVersionUnit()*1000+generalSettings.getTiVersionDecimal()>=3029 || generalSettings.getTiVersionUnit()==0 && generalSettings.getTiVersionDecimal()==0;
    }

    /**
     * Must run after bluetoothServiceConnection is set. Returns false when no manager or adapter
     * exists. Otherwise it returns true, either after calling onBluetoothEnabled at once or after
     * asking the adapter to turn on; in the second case bluetoothStatusReceiver calls
     * onBluetoothEnabled when STATE_ON arrives.
     */
    public boolean initialize() {

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Timber.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Timber.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        isBluetoothEnabled = mBluetoothAdapter.isEnabled();
        if(!isBluetoothEnabled) {
            // Enabling is asynchronous: isBluetoothEnabled stays false until the adapter state
            // broadcast reports STATE_ON.
            mBluetoothAdapter.enable();
        }
        else {
            bluetoothServiceConnection.onBluetoothEnabled();
        }
        return true;
    }

    /**
     * Returns false when Bluetooth is off, when the adapter or address is missing, or when no
     * device object is returned. True only means the attempt was posted to the main thread. The
     * address is saved before the null checks so later reconnects reuse it.
     */
    public boolean connect(String address) {
        Timber.d("CONNECT TO "+address);
        if(!isBluetoothEnabled) return false;
        bluetoothAddress = address;
        if (mBluetoothAdapter == null || address == null) {
            Timber.w("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Timber.w("Device not found.  Unable to connect.");
            return false;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
                    Timber.d("Trying to use an existing mBluetoothGatt for connection.");
                    mBluetoothGatt.connect();
                    return;
                }

                // mGattCallback receives every event for the new GATT. The address is recorded so
                // a later connect to the same device can reuse this object.
                mBluetoothGatt = device.connectGatt(BluetoothService.this, false, mGattCallback);
                Timber.w("Trying to create a new connection.");
                mBluetoothDeviceAddress = address;
            }});
        return true;
    }

    /**
     * Cehck if bluetooth device is connected
     * @return bluetooth gatt is not null
     */
    public boolean isConnected() {
        // Becomes true as soon as a GATT object exists, even before the link is up or services are
        // known; isStatusConnected reports the fuller state.
        return mBluetoothGatt != null;
    }

    /**
     * Cehck if bluetooth device is connected
     * @return current service status
     */
    public boolean isStatusConnected() {
        // True only between a successful service discovery and the next disconnect, inactivity
        // timeout or close.
        return isConnected;
    }

    /**
     * Close bluetooth connection and release GATT resources
     */
    public void close() {
        // Set first so GATT callbacks arriving during teardown are ignored and no reconnect
        // starts.
        isServiceClosed = true;
        if (mBluetoothGatt != null) {
            // The GATT close is posted to the main thread, while the data reset below runs
            // immediately on the calling thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothGatt != null) {
                        Timber.e("CLOSE GATT !");
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                }});
        }

        //RESET ALL CURRENT DATA
        isConnected = false;
        // Clears cached watch state so a later connection cannot replay values from this one;
        // activeMenu is recreated rather than set to null.
        time = null;
        for (int i = 0; i < alarms.length; i++) { alarms[i] = null; }
        chronoAdd = null;
        for (int i = 0; i < chronos.length; i++) { chronos[i] = null; }
        for (int i = 0; i < chronoFlights.length; i++) { chronoFlights[i] = null; }
        chronoFlightSettings = null;
        chronoSummaryTotal = null;
        chronoSummaryStart = null;
        chronoSummaryDistance = null;
        cdcu = null;
        timer = null;
        generalSettings = null;
        activeMenu = new ActiveMenu();
        notificationSettings = null;
        synchroHour = -1;
        batteryLevel = -1;

        // STOP INCREMENT TIMER
        if(incrementSecondTimer!=null) {
            incrementSecondTimer.cancel();
            incrementSecondTimer = null;
        }

        // CLEAR QUEUE
        isQueueProcessing = false;
        // Queued commands are dropped instead of running on a later connection.
        commandQueue.clear();

        bluetoothAddress = null;

        // A bound service keeps running until its clients unbind, so the instance can stay
        // reachable after this call.
        stopSelf();

    }

    /**
     * Looks up a characteristic in the discovered service table. If the service or characteristic
     * is missing, it refreshes the device cache, logs an exception to Crashlytics and returns
     * null; processQueue then broadcasts ACTION_GATT_ERROR and closes the service.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {

        BluetoothGattService gattService = mBluetoothGatt.getService(service);
        if(gattService==null || gattService.getCharacteristic(characteristic)==null) {
            boolean refreshSucess = refreshDeviceCache(mBluetoothGatt);
            Timber.e("GATT SERVICE NOT FOUND"+(service!=null?service.toString():"NULL")+"_"+refreshSucess);
            Crashlytics.logException(new Exception("GATT SERVICE NOT FOUND"+(service!=null?service.toString():"NULL")+"_"+refreshSucess));
            return null;
        }
        return gattService.getCharacteristic(characteristic);
    }

    /**
     * Entry point for all watch I/O. Returns false only when not connected; a command refused
     * during DFU still returns true. The service UUID comes from the group the characteristic
     * belongs to, and a characteristic in none of the four groups keeps the service the command
     * already had.
     */
    public boolean requestCommand(CommandRead command) {
        Timber.d("Request command: "+ command.getCharacteristic().toString());
        if(!isConnected) return false;
        if(CharFenriro.has(command.getCharacteristic())) command.setService(Service.FENRIRO_STANDARD);
        else if(CharFenriroExtended.has(command.getCharacteristic())) command.setService(Service.FENRIRO_EXTENDED);
        else if(CharBattery.has(command.getCharacteristic())) command.setService(Service.BATTERY);
        else if(CharFenriroDFU.has(command.getCharacteristic())) command.setService(Service.FENRIRO_DFUOTA);

        // DFU mode follows the payload: exactly the start bytes set it and exactly the stop bytes
        // clear it. The start command is itself a DFU command, so it is still queued.
        if(command instanceof CommandWrite && command.getService()==Service.FENRIRO_DFUOTA) {
            byte[] dataToWrite = ((CommandWrite)command).getDataToWrite();
            if (Arrays.equals(dataToWrite, DFU_START_COMMAND)) {
                Timber.e("DFU START PROCESSING");
                isDFUProcessing = true;
            }
            else if (Arrays.equals(dataToWrite, DFU_STOP_COMMAND)) {
                Timber.e("DFU STOP PROCESSING");
                isDFUProcessing = false;
            }
        }

        // WHILE DFU PROCESSING REFUSE ALL COMMAND NOT RELATED TO DFU
        if(isDFUProcessing && command.getService()!=Service.FENRIRO_DFUOTA) {
            Timber.e("DFU PROCESSING, REFUSE TO PROCESS COMMAND");
            return true;
        }

        // If a command is already running, this one waits; its turn comes when processNext removes
        // the earlier head.
        commandQueue.add(command);
        if(!isQueueProcessing) processQueue();
        return true;
    }

    private void processQueue() {

        // Starts the head command without removing it. The head stays queued until its completion
        // callback calls processNext, which keeps one GATT operation outstanding at a time.
        isQueueProcessing = true;
        CommandRead command = commandQueue.peek();

        if(commandQueue.size()==0 || command==null) {
            isQueueProcessing = false;
            return;
        }

        Timber.d("Process command: "+ command.getCharacteristic().toString());

        // With no GATT the command stays queued and processing stops; onServicesDiscovered
        // restarts it after a reconnect.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Timber.w("BluetoothAdapter not initialized");
            isQueueProcessing = false;
            return;
        }

        // READ
        BluetoothGattCharacteristic gatCharacteristic = getCharacteristic(command.getService(), command.getCharacteristic());
        // A missing characteristic ends the session: listeners get ACTION_GATT_ERROR, and close
        // resets everything, including the queue.
        if(gatCharacteristic == null) {
            sendBroadcastMessage(new Intent(ACTION_GATT_ERROR));
            close();
            return;
        }

        // Exact class checks are needed because CommandWrite and CommandNotification are also
        // passed as CommandRead, so an instanceof test here would match them too.
        if(command.getClass() == CommandRead.class) {
            final int charaProp = gatCharacteristic.getProperties();
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                mBluetoothGatt.readCharacteristic(gatCharacteristic);
            }
        }

        // WRITE
        else if(command.getClass() == CommandWrite.class) {
            byte[] dataToWrite = ((CommandWrite)command).getDataToWrite();
            final int charaProp = gatCharacteristic.getProperties();
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                Timber.w("WRITE: "+Utils.getStringRepresentation(dataToWrite)+" TO CHARACTERISTIC "+gatCharacteristic.getUuid());
                gatCharacteristic.setValue(dataToWrite);
                mBluetoothGatt.writeCharacteristic(gatCharacteristic);
            }
        }

        // NOTIFICATION
        else if(command.getClass() == CommandNotification.class) {
            // setCharacteristicNotification only enables delivery locally. The configuration
            // descriptor write below tells the watch, and its onDescriptorWrite callback completes
            // the command.
            boolean isEnable = ((CommandNotification)command).isNotificationEnabled();
            final int charaProp = gatCharacteristic.getProperties();
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                if (mBluetoothGatt.setCharacteristicNotification(gatCharacteristic, isEnable) == false) {
                    Timber.e("NOTIFICATION QUEUE PROCESSING: Setting proper notification status for characteristic failed!");
                }

                // Write the client characteristic configuration descriptor to enable/disable notifications
                BluetoothGattDescriptor descriptor = gatCharacteristic.getDescriptor(Descriptor.CHAR_CLIENT_CONFIG);
                if (descriptor != null) {
                    byte[] val = isEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    descriptor.setValue(val);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }

    }

    /**
     * Called from each completion callback: removes the finished head and starts the next command.
     * An empty queue only marks processing idle, as happens when close or a DFU disconnect cleared
     * the queue while an operation was pending.
     */
    private void processNext() {
        if(commandQueue.size() == 0) {
            isQueueProcessing = false;
            return;
        }
        commandQueue.remove();
        processQueue();
    }

    private void processFake(CommandRead command) {
        // Produces simulated watch responses for a command without touching the GATT. It then
        // waits FAKE_LATENCY ms and advances the queue, as a real completion callback would.
        final UUID characteristic = command.getCharacteristic();
        if(command.getClass() == CommandWrite.class) {
            byte[] dataToWrite = ((CommandWrite)command).getDataToWrite();
            // IF WRITING TIME
            if(characteristic.equals(CharFenriro.FENRIRO_TIME)) {
                // A time write whose first byte is 0xFF is treated as a request: a time is built
                // from the current UTC clock if none is cached, then broadcast. Any other time
                // write is parsed into the cache and acknowledged.
                if(dataToWrite[0]==-1) {
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    if(time==null) time = new Time(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), 2, 0, -4, 30, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR)-2000, 0, 1, 0);
                    broadcastTime();
                }
                else {
                    time = ServiceReader.readTime(dataToWrite);
                    sendBroadcastMessage(new Intent(ACTION_TIME).putExtra(EXTRA_WRITED, true));
                }
            }
            else if(characteristic.equals(CharFenriro.FENRIRO_ALARM_COMMAND)) {
                // A second byte of 0xFF means all seven alarms, 0 to 6; any other value selects
                // that single alarm. Random alarms are generated only when the first slot of the
                // range is empty, and then every alarm in the range is broadcast.
                int start = 0;
                int stop = 6;
                if(dataToWrite[1]!=-1) {
                    start = dataToWrite[1];
                    stop = dataToWrite[1];
                }
                if(alarms[start]==null) {
                    Random r = new Random();
                    for (int i = start; i < stop+1; i++) {
                        int hour = r.nextInt(24);
                        int minute = r.nextInt(60);
                        alarms[i] = new Alarm(i,0, 1,  hour, minute, 0);
                    }
                }
                for (int i = start; i < stop+1; i++) {
                    broadcastAlarm(i);
                }
            }
            else if(characteristic.equals(CharFenriroExtended.FENRIRO_RACING_COMMAND) && dataToWrite[1]==-1) {
                // Racing requests with second byte 0xFF generate 1 to 5 random results. First byte
                // 0x01 gives races, 0x03 rallies and 0x08 one regularity rally; any other first
                // byte does nothing.
                Random r = new Random();
                // Departures are spaced 100000 ms apart starting from 1000000 ms before now, so
                // the first one lands 900000 ms in the past.
                long lastDepartureTimestamp = System.currentTimeMillis()-1000000;
                int nbRace = (r.nextInt(5)+1);
                switch (dataToWrite[0]) {
                    // FAKE RACING
                    case 0x01:
                        for (int i = 0; i < nbRace; i++) {
                            if(races[i]==null) {
                                Race race = new Race();
                                race.setMiles(false);
                                race.setLength(r.nextInt(40000));
                                race.setDepartureTimestamp(lastDepartureTimestamp += 100000);
                                int nbLap = r.nextInt(15) + 1;
                                for (int j = 0; j < nbLap; j++) {
                                    RaceLap raceLap = new RaceLap();
                                    // Marks the middle lap as best: with 7 laps, lap 3.
                                    raceLap.setBestLap(j == nbLap / 2);
                                    int lastSplitTime = 0;
                                    int nbSplit = r.nextInt(20) + 1;
                                    for (int k = 0; k < nbSplit; k++) {
                                        RaceSplit raceSplit = new RaceSplit();
                                        lastSplitTime += r.nextInt(120000);
                                        raceSplit.setSplitTime(lastSplitTime);
                                        // Split times are cumulative, and each segment is the gap
                                        // to the previous split: splits of 30000 then 75000 give
                                        // segments of 30000 and 45000.
                                        raceSplit.setSegmentTime(lastSplitTime - (k == 0 ? 0 : raceLap.getSplits().get(k - 1).getSplitTime()));
                                        raceLap.addSplit(raceSplit);
                                    }
                                    race.addLap(raceLap);
                                }
                                races[i] = race;
                            }
                            broadcastRace(i);
                        }
                        broadcastRaceEnd();
                        break;
                    // FAKE RALLY
                    case 0x03:
                        for (int i = 0; i < nbRace; i++) {
                            if(rallies[i]==null) {
                                Rally rally = new Rally();
                                rally.setPenalty(r.nextInt(40) * 1000);
                                int nbStage = r.nextInt(15) + 1;
                                for (int j = 0; j < nbStage; j++) {
                                    RallyStage rallyStage = new RallyStage();
                                    rallyStage.setDepartureTimestamp(lastDepartureTimestamp += 100000);
                                    rallyStage.setPenalty(r.nextInt(40) * 1000);
                                    // Roughly one stage in five becomes a single split whose time
                                    // is also the fixed time; the others get a fixed time of -1000
                                    // and random cumulative splits.
                                    boolean isSplit = r.nextInt(5) == 1;
                                    if(isSplit) {
                                        long splitTime = r.nextInt(1200000);
                                        rallyStage.setFixedTime(splitTime);
                                        RallySplit rallySplit = new RallySplit();
                                        rallySplit.setSplitTime(splitTime);
                                        rallySplit.setSegmentTime(splitTime);
                                        rallyStage.addSplit(rallySplit);
                                    }
                                    else {
                                        rallyStage.setFixedTime(-1000);
                                        int lastSplitTime = 0;
                                        int nbSplit = r.nextInt(20) + 1;
                                        for (int k = 0; k < nbSplit; k++) {
                                            RallySplit rallySplit = new RallySplit();
                                            lastSplitTime += r.nextInt(120000);
                                            rallySplit.setSplitTime(lastSplitTime);
                                            rallySplit.setSegmentTime(lastSplitTime - (k == 0 ? 0 : rallyStage.getSplits().get(k - 1).getSplitTime()));
                                            rallyStage.addSplit(rallySplit);
                                        }
                                    }
                                    rally.addStage(rallyStage);
                                }
                                rallies[i] = rally;
                            }
                            broadcastRally(i);
                        }
                        broadcastRallyEnd();
                        break;
                    // FAKE REGRALLY
                    case 0x08:
                        if(regRallies[0]==null) {
                            RegRally regRally = new RegRally();
                            boolean isSplit = r.nextInt(2) == 1;
                            regRally.setSplit(isSplit);
                            regRally.setDepartureTimestamp(lastDepartureTimestamp += 100000);
                            int nbChild = r.nextInt(15) + 1;
                            int totalTime = 0;
                            for (int j = 0; j < nbChild; j++) {
                                RegRallyChild regRallyChild = new RegRallyChild();
                                // In split mode, targets grow by 40 per child plus a random 0 to
                                // 39, all times 1000: child 2 with random 5 gives 85000. Measured
                                // times differ from target by up to 4000 either way and are summed
                                // into the total.
                                int target = ((regRally.isSplit()?j*40:0)+r.nextInt(40)) * 1000;
                                int measured = target + (r.nextInt(2) == 1 ? 1 : -1) * (r.nextInt(5) * 1000);
                                totalTime+= measured;
                                regRallyChild.setMeasuredTime(measured);
                                regRallyChild.setTargetTime(target);
                                regRallyChild.setAchieved(true);
                                boolean isGoal = regRallyChild.getAbsoluteDifference()<=1;
                                regRallyChild.setGoal(isGoal);
                                regRally.addChild(regRallyChild);
                            }
                            regRally.setTotalTime(totalTime);
                            regRallies[0] = regRally;
                        }
                        broadcastRegRally(0);
                        broadcastRegRallyEnd();
                        break;
                }
            }

        }
        else if(command.getClass() == CommandRead.class) {
            // A read of the racing settings returns fixed default values and broadcasts them.
            if (characteristic.equals(CharFenriroExtended.FENRIRO_RACING_SETTINGS)) {
                racingSettings = new RacingSettings();
                racingSettings.setLengthInMiles(false);
                racingSettings.setRaceLength(12000);
                racingSettings.setRaceHandPark(false);
                racingSettings.setRallyHandPark(false);
                racingSettings.setRegRallyHandPark(false);
                broadcastRacingSettings();
            }
        }

        try {
            Thread.sleep(FAKE_LATENCY);
        } catch (InterruptedException e) {
            Crashlytics.logException(e);
        }
        // Advances the queue exactly as a GATT completion callback would.
        processNext();
    }

    /**
     * Add a second each second the app is connected to increment time
     */
    private void startTimeTicking() {
        // Cancels any running ticker, so only one Timer advances utcCalendar.
        if(incrementSecondTimer!=null) {
            incrementSecondTimer.cancel();
        }
        incrementSecondTimer = new Timer();
        // The first delay finishes the current second of utcCalendar: at 300 ms past the second,
        // the first tick comes after 700 ms, then one every 1000 ms.
        incrementSecondTimer.scheduleAtFixedRate(new TimerTask(){
            public void run() {
                // Runs on the Timer thread. The clock advances before the null check, and a null
                // time, as left by close, cancels the ticker.
                utcCalendar.add(Calendar.SECOND,1);
                if(time==null) {
                    incrementSecondTimer.cancel();
                    return;
                }
                time.setDay(utcCalendar.get(Calendar.DAY_OF_MONTH));
                time.setMonth(utcCalendar.get(Calendar.MONTH)+1);
                time.setYear(utcCalendar.get(Calendar.YEAR)-2000);
                time.setHour(utcCalendar.get(Calendar.HOUR_OF_DAY));
                time.setMinute(utcCalendar.get(Calendar.MINUTE));
                int currentSecond = utcCalendar.get(Calendar.SECOND);
                time.setSecond(currentSecond);
                // Broadcasts only when the second wraps to 0, so listeners get one time update per
                // minute while the cached time keeps second precision.
                if(currentSecond==0) {
                    broadcastTime();
                }
            }
        }, 1000-utcCalendar.get(Calendar.MILLISECOND), 1000);
    }

    /**
     * Changes only the two zone offsets of the cached time; time must already be known, which
     * handleSwapComplete checks before calling.
     */
    public void setTime(int time1Hour, int time1Minute, int time2Hour, int time2Minute) {
        time.setTime1HourOffset(time1Hour);
        time.setTime1MinuteOffset(time1Minute);
        time.setTime2HourOffset(time2Hour);
        time.setTime2MinuteOffset(time2Minute);
    }

    /**
     * The alarm id must lie in 0 to 6, the range of the array.
     */
    public void setAlarm(Alarm alarm) {
        alarms[alarm.getAlarmId()] = alarm;
    }

    /**
     * These setters only update the cache so that triggerBroadcastNotifier replays the new values;
     * they send nothing to the watch.
     */
    public void setNotificationSettings(NotificationSettings notificationSettings) {
        this.notificationSettings = notificationSettings;
    }

    /**
     * generalSettings must already have been received from the watch.
     */
    public void setTone(int tone) {
        generalSettings.setTone(tone);
    }

    public void setGeneralSettings(GeneralSettings generalSettings) {
        this.generalSettings = generalSettings;
    }

    public void setChronoFlightSettings(ChronoFlightSettings chronoFlightSettings) {
        this.chronoFlightSettings = chronoFlightSettings;
    }

    public void setRacingSettings(RacingSettings racingSettings) {
        this.racingSettings = racingSettings;
    }

    public void resetChronoAdd() {
        chronoAdd = null;
    }

    public void resetTimer() {
        timer = null;
    }

    public void resetCDCU() {
        cdcu = null;
    }

    public void resetChronos() {
        // CLEAR ALL PREVIOUS OBJECTS SO THEY DO NOT TRIGGER BROADCAST MESSAGE
        for (int i = 0; i < chronos.length; i++) { chronos[i] = null; }
        chronoSummaryTotal = null;
        chronoSummaryStart = null;
        chronoSummaryDistance = null;
    }

    public void resetChronoFlights() {
        // CLEAR ALL PREVIOUS OBJECTS SO THEY DO NOT TRIGGER BROADCAST MESSAGE
        for (int i = 0; i < chronoFlights.length; i++) { chronoFlights[i] = null; }
    }

    public void resetSynchroHour() {
        synchroHour=-1;
    }

    /**
     * Re-broadcast all the values currently known by the service.
     */
    public void triggerBroadcastNotifier() {

        // Replays cached values through the same broadcasts used on arrival. Null slots and values
        // still at -1 are skipped, and the connection status is always sent last.
        if(time!=null) {
            broadcastTime();
        }

        for (int i = 0; i < alarms.length; i++) { if(alarms[i]!=null) broadcastAlarm(i); }

        if(chronoAdd!=null) {
            broadcastChronoAdd();
        }

        for (int i = 0; i < chronos.length; i++) { if(chronos[i]!=null) broadcastChrono(i); }

        // BROADCAST EACH CHRONOFLIGHT, THEN THE END MARKER IF ANY WAS SENT
        boolean isChronoFlights = false;
        for (int i = 0; i < chronoFlights.length; i++) {
            if(chronoFlights[i]!=null) {
                broadcastChronoFlight(i);
                isChronoFlights = true;
            }
        }
        if(isChronoFlights) broadcastChronoFlightEnd();

        if(chronoFlightSettings!=null) {
            broadcastChronoFlightSettings();
        }


        // CDCU
        if(cdcu!=null) {
            broadcastCDCU();
        }

        // TIMER
        if(timer!=null) {
            broadcastTimer();
        }

        // GENERAL SETTINGS
        if(generalSettings!=null) {
            broadcastGeneralSettings();
        }

        if(synchroHour!=-1) {
            broadcastSynchronizationHour();
        }

        // ACTIVE MENU
        if(activeMenu!=null) {
            broadcastActiveMenu();
        }

        // NOTIFICATION SETTINGS
        if(notificationSettings!=null) {
            broadcastNotificationSettings();
        }

        // BATTERY LEVEL
        if(batteryLevel!=-1) {
            broadcastBatteryLevel();
        }

        // CONNECTION STATUS
        broadcastConnectionStatus();

    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    private List<BluetoothGattService> getSupportedGattServices() {

        // Null before a connection attempt and after close.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * With START_NOT_STICKY the system does not recreate the service for this start after killing
     * it; clients reach it by binding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * GATT client descriptors.
     *
     * Org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
     */
    public static class Descriptor {
        /**
         * Standard Client Characteristic Configuration descriptor UUID; processQueue writes the
         * enable or disable value to it for notification commands.
         */
        public static final UUID CHAR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

}
