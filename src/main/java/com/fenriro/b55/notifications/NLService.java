/*
 * Forwards phone events to a Bluetooth device as notification commands. Posted system
 * notifications, and call events started by CallServiceReceiver, are mapped to a category code and
 * filtered by a bitmask saved in preferences. Each accepted event is queued, then written as a
 * command through BluetoothService. openConnection registers a local broadcast receiver and binds
 * the service. The bind handler then reuses an existing link or starts one, and the connected
 * broadcast drains the queue. Random tokens guard two timers: 20 s after an attempt that never
 * connects, and 5 s after the latest send, the connection is closed and the queue cleared. Code
 * 255 marks an unsupported event and is dropped.
 */
package com.fenriro.b55.notifications;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.utils.Constants;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class NLService extends NotificationListenerService {

    /**
     * These two fields hold the time and type of the last accepted event; handleNotification uses
     * them to suppress repeated call events.
     */
    private long lastNotificationTimestamp = 0;
    private int lastNotificationType = 0;

    /**
     * A timer acts only if its captured token still equals this field, so a newer connection
     * attempt or send makes older timers do nothing.
     */
    private long generalConnectingToken;
    private long generalNotificationSendToken;

    private BluetoothServiceConnection bluetoothServiceConnection;
    private AtomicBoolean isConnecting = new AtomicBoolean(false);
    private AtomicBoolean isConnected = new AtomicBoolean(false);
    /**
     * True when the service was already connected at bind time; closeConnection then leaves that
     * link running.
     */
    private AtomicBoolean wasConnectedOnInit = new AtomicBoolean(false);

    /**
     * Each entry has a "TYPE" key holding the category code as text and a "COMPLEMENT" key holding
     * the caller, which may be null.
     */
    private final Queue<HashMap<String, String>> notificationQueue = new LinkedList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Timber.e("NOTIF_START");
        // The intent can be null when the system restarts this sticky service, so it is checked
        // before reading the caller extra.
        if (!isBluetoothTurnedOff() && intent != null) {
            handleNotification(Constants.NOTIFICATION_CALL, intent.getStringExtra(Constants.EXTRA_NOTIFICATION_CALLER));
        }

        return Service.START_STICKY;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification receivedNotification) {

        if (isBluetoothTurnedOff()) {
            return;
        }

        String packageName = receivedNotification.getPackageName();
        Timber.e("NOTIF_PACKAGE:::" + packageName);
        Notification notification = receivedNotification.getNotification();
        String caller = null;

        int categoryType;
        String category = NotificationCompat.getCategory(notification);

        if (category != null) {
            Timber.e("NOTIF_CATEGORY:::" + category);

            switch (category) {
                case Notification.CATEGORY_MESSAGE:
                    categoryType = Constants.NOTIFICATION_MESSAGE;
                    break;
                case Notification.CATEGORY_EMAIL:
                    categoryType = Constants.NOTIFICATION_EMAIL;
                    break;
                case Notification.CATEGORY_CALL:
                    // Call-category notifications are kept only for this one package, taking the
                    // notification title as the caller; call notifications from other packages
                    // become 255 and are dropped.
                    if (packageName.equals("com.whatsapp")) {

                        Bundle extras = NotificationCompat.getExtras(notification);
                        if (extras != null) {
                            caller = extras.getString(Notification.EXTRA_TITLE);
                        }

                        categoryType = Constants.NOTIFICATION_CALL;

                    } else {
                        categoryType = 255;
                    }
                    break;
                case Notification.CATEGORY_EVENT:
                    categoryType = Constants.NOTIFICATION_CALENDAR;
                    break;
                default:
                    categoryType = 255;
            }
        } else {
            // Notifications without a category fall back to a fixed list of package names.
            categoryType = detectCategoryFromPackageName(packageName);
        }

        Timber.e("NOTIF_TYPE:::" + categoryType);
        if (categoryType != 255) {
            handleNotification(categoryType, caller);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification receivedNotification) {
    }

    /**
     * Each matched package maps to email, message or calendar; any other package returns 255.
     */
    private int detectCategoryFromPackageName(String packageName) {

        if (packageName.equals("com.samsung.android.email.ui") || packageName.equals("com.samsung.android.email.provider")
                || packageName.equals("com.android.email") || packageName.equals("com.google.android.gm")) {
            return Constants.NOTIFICATION_EMAIL;
        } else if (packageName.equals("com.whatsapp") || packageName.equals("com.android.mms")) {
            return Constants.NOTIFICATION_MESSAGE;
        } else if (packageName.equals("com.android.calendar") || packageName.equals("com.google.android.calendar")) {
            return Constants.NOTIFICATION_CALENDAR;
        } else {
            return 255;
        }
    }

    private void handleNotification(int notificationType, String caller) {

        long now = System.currentTimeMillis();
        // Example: a call at t=0 and another at t=3000 ms drops the second; one at t=6000 ms
        // passes. A message in between changes the last type, so a following call is not
        // suppressed.
        if (now - lastNotificationTimestamp < 5000 && lastNotificationType == Constants.NOTIFICATION_CALL && notificationType == Constants.NOTIFICATION_CALL) {
            return;
        }

        lastNotificationTimestamp = now;
        lastNotificationType = notificationType;

        // The default of 0 means nothing is forwarded until a settings bitmask has been saved.
        int savedNotifications = getSharedPreferences(Constants.PREFS_FENRIRO, MODE_PRIVATE).getInt(Constants.PREFS_NOTIFICATIONS_SETTINGS, 0);

        if ((notificationType == Constants.NOTIFICATION_CALL && ((savedNotifications & Constants.NOTIFICATION_SETTINGS_MASK_CALL) != 0))
                || (notificationType == Constants.NOTIFICATION_MESSAGE && ((savedNotifications & Constants.NOTIFICATION_SETTINGS_MASK_MESSAGE) != 0))
                || (notificationType == Constants.NOTIFICATION_EMAIL && ((savedNotifications & Constants.NOTIFICATION_SETTINGS_MASK_EMAIL) != 0))
                || (notificationType == Constants.NOTIFICATION_CALENDAR && ((savedNotifications & Constants.NOTIFICATION_SETTINGS_MASK_CALENDAR) != 0))) {

            HashMap<String, String> notification = new HashMap<>();
            notification.put("TYPE", String.valueOf(notificationType));
            notification.put("COMPLEMENT", caller);

            notificationQueue.add(notification);
            openConnection();
        }
    }

    private boolean isBluetoothTurnedOff() {

        // The default adapter is null on devices without Bluetooth, which counts as turned off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter == null || !bluetoothAdapter.isEnabled();
    }

    //OPEN CONNECTION
    private void openConnection() {

        // One attempt at a time; notifications that come while connecting join the queue, which is
        // drained when a connected broadcast arrives, and those that come while connected go now.
        if (isConnected.get()) {
            sendNotifications();
        }
        // An attempt in progress, or a link already up, needs no new binding.
        if (isConnecting.get() || isConnected.get()) {
            return;
        }

        isConnecting.set(true);
        Timber.e("NOTIF_OPEN_CONNECTION");

        final long connectingToken;
        // A fresh token per attempt, captured for the timeout below.
        generalConnectingToken = new Random().nextLong();
        connectingToken = generalConnectingToken;

        IntentFilter bluetoothIntentFilters = new IntentFilter();
        bluetoothIntentFilters.addAction(BluetoothService.ACTION_CONNECTIONSTATE);
        // The receiver is registered on each new attempt and unregistered in closeConnection.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothBroadcastReceiver, bluetoothIntentFilters);

        //bind the bluetooth service
        bluetoothServiceConnection = new BluetoothServiceConnection(this, bindingCompleteHandler, true);
        Intent bluetoothServiceIntent = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE creates BluetoothService if it is not running; bindingCompleteHandler
        // is expected to run once binding completes.
        bindService(bluetoothServiceIntent, bluetoothServiceConnection, Context.BIND_AUTO_CREATE);

        // Each attempt gets its own background thread, which quits after the 20 s timeout runs.
        HandlerThread handlerThread = new HandlerThread("FENRIRO_NOTIF_THREAD", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generalConnectingToken == connectingToken) {
                    // Once a connected broadcast has cleared isConnecting, the timeout does
                    // nothing and the send timer closes the link.
                    if (isConnecting.compareAndSet(true, false)) {
                        closeConnection();
                    }
                }
                handlerThread.quit();
            }
        }, 20000);
    }

    //check if we were previously connected
    private final Handler bindingCompleteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            Timber.e("STATUS: IS STATUS CONNECTED:" + bluetoothServiceConnection.getBluetoothService().isStatusConnected());
            Timber.e("STATUS: IS CONNECTED:" + bluetoothServiceConnection.getBluetoothService().isConnected());

            // If the service already reports a connection, no new connection is started;
            // triggerBroadcastNotifier is called instead.
            wasConnectedOnInit.set(bluetoothServiceConnection.getBluetoothService().isStatusConnected());
            Timber.e("WAS_CONNECTED_ON_INIT:" + wasConnectedOnInit);
            if (wasConnectedOnInit.get()) {
                bluetoothServiceConnection.getBluetoothService().triggerBroadcastNotifier();
            } else {
                bluetoothServiceConnection.startConnection();
            }
            return false;
        }
    });

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //refresh data related to status on bluetooth connection
            if (intent.getAction().equals(BluetoothService.ACTION_CONNECTIONSTATE)) {

                // A missing extra reads as false; a disconnected broadcast leaves isConnecting
                // unchanged, so the timeout can still close the attempt.
                isConnected.set(intent.getBooleanExtra(BluetoothService.EXTRA_STATUSCONNECTED, false));
                Timber.e("NOTIF_IS_CONNECTED:::" + isConnected);

                if (isConnected.get()) {

                    isConnecting.set(false);
                    Timber.e("NOTIF_SEND_DATA");
                    sendNotifications();
                }
            }
        }
    };

    //CLOSE CONNECTION
    private void closeConnection() {

        Timber.e("NOTIF_CLOSE_CONNECTION:::WASCONNECTED=" + wasConnectedOnInit);
        // Clearing the queue drops any events not yet sent.
        isConnected.set(false);
        notificationQueue.clear();
        // The link is stopped only when this service started it.
        if (!wasConnectedOnInit.get() && bluetoothServiceConnection != null) {
            bluetoothServiceConnection.stopConnection();
        }

        try {
            // unbindService throws IllegalArgumentException when not bound, as after a second
            // close; it is logged and ignored.
            unbindService(bluetoothServiceConnection);
        } catch (IllegalArgumentException e) {
            Timber.e("IllegalArgumentException:::" + e.getMessage());
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothBroadcastReceiver);
    }

    //SEND COMMAND
    private void sendNotifications() {

        final long notificationSendToken;
        // Each call renews the token, so a burst of sends closes the connection 5 s after the last
        // one rather than the first.
        generalNotificationSendToken = new Random().nextLong();
        notificationSendToken = generalNotificationSendToken;

        HashMap<String, String> notification;
        while ((notification = notificationQueue.poll()) != null) {
            // The stored type string is parsed back to its category code for the command payload.
            byte[] data = ServiceWriter.getDataForNotification(Integer.parseInt(notification.get("TYPE")), notification.get("COMPLEMENT"));
            bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_NOTIFICATION, data));
        }


        // This Handler posts to the looper of the calling thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (notificationSendToken == generalNotificationSendToken) {
                    closeConnection();
                }
            }
        }, 5000);
    }
}
