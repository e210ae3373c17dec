/*
 * Binds to BluetoothService, registers itself on that service and initializes it, then handles the
 * calls that follow once Bluetooth is on. In notification mode it only signals the caller.
 * Otherwise it connects to a device address, using the last connected address saved in shared
 * preferences when none was given, and triggers the service's broadcast notifier when that
 * succeeds. The caller hears of readiness through an empty message with what 0 on its Handler.
 * startConnection and onBluetoothEnabled use bluetoothService without a null check, so they need
 * onServiceConnected to have run first.
 */
package com.fenriro.b55.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.fenriro.b55.utils.Constants;

import timber.log.Timber;

/**
 * Connection interface between bluetoothService and the MainActivity
 */
public class BluetoothServiceConnection implements ServiceConnection {

  // Bluetooth Service
  private BluetoothService bluetoothService;
  private final Context context;
  /**
   * May be null; communicateWithCaller then sends nothing.
   */
  private final Handler bindingCompleteHandler;

  // Connection states
  public boolean isNotification;

  /**
   * isNotification stays false and deviceAddress stays null, so startConnection falls back to the
   * saved address.
   */
  public BluetoothServiceConnection(Context context, Handler bindingcompleteHandler) {
    this.context = context;
    this.bindingCompleteHandler = bindingcompleteHandler;
  }

  public BluetoothServiceConnection(Context context, Handler bindingcompleteHandler, boolean isNotification) {
    this.context = context;
    this.bindingCompleteHandler = bindingcompleteHandler;
    this.isNotification = isNotification;
  }

  /**
   * An address given here takes precedence over the one saved in preferences.
   */
  public BluetoothServiceConnection(Context context, Handler bindingcompleteHandler, String deviceAddress) {
    this.context = context;
    this.bindingCompleteHandler = bindingcompleteHandler;
    this.deviceAddress = deviceAddress;
  }

  private String deviceAddress;

  /**
   * The binder must be a BluetoothService.LocalBinder, otherwise the cast throws. The
   * back-reference is set before initialize, and if initialize fails this is only logged while
   * bluetoothService stays set.
   */
  @Override public void onServiceConnected(ComponentName componentName, IBinder service) {
    bluetoothService = ((BluetoothService.LocalBinder) service).getService();
    bluetoothService.bluetoothServiceConnection = this;
    if (!bluetoothService.initialize()) {
      Timber.e("Unable to initialize Bluetooth");
    }
  }

  public void onBluetoothEnabled() {
    if (isNotification) {
      communicateWithCaller();
    } else {
      // startConnection also returns true when already connected, so the broadcast fires in that
      // case too.
      if (startConnection()) {
        bluetoothService.triggerBroadcastNotifier();
      }
    }
  }

  @Override public void onServiceDisconnected(ComponentName componentName) {
    bluetoothService = null;
  }

  public boolean startConnection() {
    if (deviceAddress == null) {
      // Try sharedPref
      SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_FENRIRO, Context.MODE_PRIVATE);
      // The loaded address is kept in the field, so later calls skip the preferences lookup.
      deviceAddress = prefs.getString(Constants.PREFS_LAST_CONNECTED_DEVICE, null);
    }

    Timber.e("STATUS: IS STATUS CONNECTED:" + bluetoothService.isStatusConnected());
    Timber.e("STATUS: IS CONNECTED:" + bluetoothService.isConnected());

    // When not yet connected, the result of connect is returned and the caller is not signalled
    // here. When already connected and not in notification mode, the caller is signalled at once.
    if (!bluetoothService.isStatusConnected()) {
      return bluetoothService.connect(deviceAddress);
    } else {
      if (!isNotification) {
        communicateWithCaller();
      }
    }
    return true; // If already connected
  }

  public void stopConnection() {
    // Does nothing before binding or after onServiceDisconnected cleared the reference.
    if (bluetoothService != null) {
      bluetoothService.close();
    }
  }

  public BluetoothService getBluetoothService() {
    return bluetoothService;
  }


  public void communicateWithCaller() {
    if (bindingCompleteHandler != null) {

      // Notifies the caller that the bleService is connected.
      bindingCompleteHandler.sendEmptyMessage(0);
    }
  }
}
