/*
 * Stand-in for the watch, a Bluetooth LE device: not a model of its firmware. One GATT connection
 * of the stand-in watch to the app, on Robolectric's Bluetooth shadows: it gives the BluetoothGatt
 * the watch's services, sits between the shadow and the app's callback, and answers every
 * request later on the main looper, as a device would.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.fenriro.b55.bluetooth.CharBattery;
import com.fenriro.b55.bluetooth.CharFenriro;
import com.fenriro.b55.bluetooth.CharFenriroDFU;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.Service;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class WatchLink extends BluetoothGattCallback {

    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final StandInWatch watch;
    private final Handler main;
    final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private final BluetoothGattCallback app;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();

    WatchLink(StandInWatch watch, BluetoothGatt gatt, Handler main) {
        this.watch = watch;
        this.main = main;
        this.gatt = gatt;
        shadow = Shadows.shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);

        addService(Service.BATTERY,
                CharBattery.BATTERY_LEVEL, R | N);
        addService(Service.FENRIRO_STANDARD,
                CharFenriro.FENRIRO_TIME, R | W,
                CharFenriro.FENRIRO_ALARM_COMMAND, W,
                CharFenriro.FENRIRO_ALARM_NOTIF, N,
                CharFenriro.FENRIRO_GENERALSETTINGS, R | W,
                CharFenriro.FENRIRO_SYNCHRO, W,
                CharFenriro.FENRIRO_GSS_NOTIFY, N,
                CharFenriro.FENRIRO_ACTIVEMENU, R);
        addService(Service.FENRIRO_EXTENDED,
                CharFenriroExtended.FENRIRO_CHRONOADD, R | W,
                CharFenriroExtended.FENRIRO_CHRONO_COMMAND, W,
                CharFenriroExtended.FENRIRO_CHRONO_NOTIF, N,
                CharFenriroExtended.FENRIRO_RACING_COMMAND, W,
                CharFenriroExtended.FENRIRO_RACE_NOTIF, N,
                CharFenriroExtended.FENRIRO_RALLY_NOTIF, N,
                CharFenriroExtended.FENRIRO_REGRALLY_CONFIG, W,
                CharFenriroExtended.FENRIRO_REGRALLY_NOTIF, N,
                CharFenriroExtended.FENRIRO_RACING_SETTINGS, R | W,
                CharFenriroExtended.FENRIRO_TIMER, R | W,
                CharFenriroExtended.FENRIRO_NOTIFICATION_SETTINGS, R | W,
                CharFenriroExtended.FENRIRO_NOTIFICATION, W);
        addService(Service.FENRIRO_DFUOTA,
                CharFenriroDFU.FENRIRO_DFUOTA_COMMAND, W,
                CharFenriroDFU.FENRIRO_DFUOTA_RESULT, N,
                CharFenriroDFU.FENRIRO_DFUOTA_TX, W);
    }

    /** uuidsAndProperties: UUID, int properties, UUID, int properties, ... */
    private void addService(UUID uuid, Object... uuidsAndProperties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < uuidsAndProperties.length; i += 2) {
            UUID charUuid = (UUID) uuidsAndProperties[i];
            int properties = (Integer) uuidsAndProperties[i + 1];
            int permissions = ((properties & R) != 0 ? BluetoothGattCharacteristic.PERMISSION_READ : 0)
                    | ((properties & W) != 0 ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(charUuid, properties, permissions);
            // The shadow only answers a read when the characteristic holds a value.
            c.setValue(new byte[0]);
            if ((properties & N) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(c);
            }
            service.addCharacteristic(c);
            characteristics.put(charUuid, c);
        }
        shadow.addDiscoverableService(service);
    }

    boolean isOpen() {
        return !shadow.isClosed();
    }

    boolean isSubscribed(UUID uuid) {
        return subscribed.contains(uuid);
    }

    void post(Runnable r) {
        main.postDelayed(r, watch.answerDelayMs);
    }

    /** Answers the app's write on uuid: GATT_SUCCESS confirms it, another status fails it. */
    void answer(final UUID uuid, final int status) {
        post(new Runnable() {
            @Override
            public void run() {
                app.onCharacteristicWrite(gatt, characteristics.get(uuid), status);
            }
        });
    }

    /** Notifies value on uuid, if the app subscribed to it. */
    void send(final UUID uuid, byte[] value) {
        if (!subscribed.contains(uuid)) {
            return;
        }
        final byte[] v = value.clone();
        post(new Runnable() {
            @Override
            public void run() {
                if (!isOpen()) {
                    return;
                }
                BluetoothGattCharacteristic c = characteristics.get(uuid);
                c.setValue(v);
                app.onCharacteristicChanged(gatt, c, v);
            }
        });
    }

    // *** What the shadow calls, inside the app's own GATT calls ***

    @Override
    public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
        post(new Runnable() {
            @Override
            public void run() {
                app.onConnectionStateChange(g, status, newState);
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt g, final int status) {
        post(new Runnable() {
            @Override
            public void run() {
                app.onServicesDiscovered(g, status);
            }
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        read(c);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        read(c);
    }

    private void read(final BluetoothGattCharacteristic c) {
        post(new Runnable() {
            @Override
            public void run() {
                byte[] v = watch.read(c.getUuid());
                c.setValue(v);
                // Every read is reported with GATT_SUCCESS. A characteristic that
                // StandInWatch.read does not handle gets an empty value.
                app.onCharacteristicRead(gatt, c, v, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
        final byte[] v = c.getValue() == null ? new byte[0] : c.getValue().clone();
        post(new Runnable() {
            @Override
            public void run() {
                watch.written(WatchLink.this, c.getUuid(), v);
            }
        });
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, int status) {
        final byte[] v = d.getValue() == null ? new byte[0] : d.getValue().clone();
        post(new Runnable() {
            @Override
            public void run() {
                UUID charUuid = d.getCharacteristic().getUuid();
                // Only ENABLE_NOTIFICATION_VALUE subscribes here, and any other value removes the
                // subscription, ENABLE_INDICATION_VALUE included. On a Bluetooth LE device,
                // writing the indication value to this client configuration descriptor turns
                // indications on.
                if (Arrays.equals(v, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    subscribed.add(charUuid);
                } else {
                    subscribed.remove(charUuid);
                }
                // The app is always told GATT_SUCCESS, whatever status the shadow passed in.
                app.onDescriptorWrite(g, d, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }
}
