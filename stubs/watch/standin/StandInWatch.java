/*
 * Stand-in for the watch, a Bluetooth LE device: not a model of its firmware. It lets the app's
 * own code run end to end under Robolectric: it is found by a BLE scan, accepts connections on
 * Robolectric's Bluetooth shadows, keeps what the app writes, answers reads and read requests from
 * what it holds, and streams the recorded data a run put in (see WatchRecords). Byte formats are
 * the ones bluetooth/ServiceReader and ServiceWriter use.
 *
 * A run puts it in range before starting the app:
 *     StandInWatch watch = new StandInWatch("B55", "C0:FF:EE:00:00:01");
 *     watch.putInRange();
 * and lets the main looper run (everything the watch sends is posted there).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fenriro.b55.bluetooth.CharBattery;
import com.fenriro.b55.bluetooth.CharFenriro;
import com.fenriro.b55.bluetooth.CharFenriroDFU;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.Service;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

public class StandInWatch {

    // Active menu bits (setActiveMenu): low byte = ACTIVEMENU byte 1, high byte = byte 0.
    public static final int MENU_TIME = 1;
    public static final int MENU_ALARM = 1 << 1;
    public static final int MENU_CHRONO_ADD = 1 << 2;
    public static final int MENU_LAP_TIMER = 1 << 3;
    public static final int MENU_CHRONO_FLIGHT = 1 << 4;
    public static final int MENU_CDCU = 1 << 5;
    public static final int MENU_TIMER = 1 << 6;
    public static final int MENU_GENERAL_SETTINGS = 1 << 7;
    public static final int MENU_HAND_POSITION = 1 << 8;
    public static final int MENU_NOTIFICATION_SETTINGS = 1 << 9;
    public static final int MENU_RALLY = 1 << 10;
    public static final int MENU_RACE = 1 << 11;
    public static final int MENU_REG_RALLY = 1 << 12;
    public static final int MENU_REGATTA = 1 << 13;

    private static final int GSS_TIME = 0x01;
    private static final int GSS_ALARM = 0x02;
    private static final int GSS_GENERALSETTINGS = 0x0A;
    private static final int GSS_SYNCHRO = 0x0B;
    private static final int GSS_SWAP_COMPLETE = 0x10;
    private static final int GSS_ACTIVE_MENU = 0x11;
    private static final int GSS_SWAP_START = 0x16;

    private final String name;
    private final String address;
    private Handler main;
    private WatchLink link;
    private boolean away;
    /** How long the watch takes to answer each request (ms), as over a slow link. */
    long answerDelayMs;

    /** Recorded data (runs, races, rallies, reg rally) and the firmware update. */
    public final WatchRecords records = new WatchRecords(this);
    public final WatchDfu dfu = new WatchDfu();

    // Time: UTC clock (offset from the host clock), two zones as sent ((hours+12)<<2 | quarters),
    // flags = week<<6 | hourFormat<<5 | dateFormat<<4 | digital (swap bit not kept).
    private long clockOffsetMs = 0;
    private int zone1 = 12 << 2;
    private int zone2 = 12 << 2;
    private int timeFlags = 0x20;

    // Alarms 0..6: [type<<6 | on<<5, hour, minute, dayMask]
    private final int[][] alarms = new int[7][];

    // General settings bytes 0 and 1, versions, memory bank
    private int settings0 = 0xD5; // tilt, display, pilot, light 1, tone 1
    private int settings1 = 0x00;
    private int tiMajor = 3, tiMinor = 30, nordicMajor = 1, nordicMinor = 5;
    private int nextFirmwareZone = 0;

    private int battery = 80;
    private int activeMenu = 0;
    private byte[] chronoAdd = {0, 0x03, (byte) 0xE8};                 // unit, distance 1000
    private byte[] timer = {0, 5, 0, 0};                                // 00:05:00, vibrate
    private byte[] racingSettings = {0, 0, 0x13, (byte) 0x88};          // length 5000
    private byte[] notificationSettings = {0, 0};                       // enabled, types

    private boolean synchroMode = false;
    private final List<int[]> synchroSteps = new ArrayList<>();

    // Reg rally configuration written by the app: index -> target in 1/100 s
    private final Map<Integer, Long> regRallyConfig = new TreeMap<>();
    private boolean regRallyConfigSplit = true;

    private final List<byte[]> notifications = new ArrayList<>();

    public StandInWatch(String name, String address) {
        this.name = name;
        this.address = address;
        for (int i = 0; i < alarms.length; i++) {
            alarms[i] = new int[] {0, 7, 0, 0x7F};
        }
    }

    // *******************************************
    // RANGE, SCAN, CONNECTION
    // *******************************************

    /**
     * Makes the adapter know the device, adds a scan result advertising the 1200 service (seen by
     * every later scan whose filters match) and answers each connectGatt to this address.
     * Call on the main thread, once Robolectric is set up and before the app scans or connects.
     */
    public BluetoothDevice putInRange() {
        main = new Handler(Looper.getMainLooper());
        away = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadows.shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt gatt) {
                if (away) {
                    return;
                }
                link = new WatchLink(StandInWatch.this, gatt, main);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        Shadows.shadowOf(gatt).notifyConnection(address);
                    }
                });
            }
        });

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("No BLE scanner: the adapter gives no LE access");
        }
        ScanRecord record = ScanRecord.parseFromBytes(advertisement());
        Shadows.shadowOf(scanner).addScanResult(new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos()));
        return device;
    }

    /** Flags, the 128-bit 1200 service (little-endian) and the complete local name. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        UUID uuid = Service.FENRIRO_ADVERTISING;
        for (int i = 0; i < 8; i++) {
            out.write((int) (uuid.getLeastSignificantBits() >>> (8 * i)));
        }
        for (int i = 0; i < 8; i++) {
            out.write((int) (uuid.getMostSignificantBits() >>> (8 * i)));
        }
        byte[] n = name.getBytes(Charset.forName("UTF-8"));
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    /** Goes out of range: the link drops and connection attempts go unanswered until putInRange. */
    public void leaveRange() {
        away = true;
        if (link != null && link.isOpen()) {
            Shadows.shadowOf(link.gatt).notifyDisconnection(address);
        }
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return link != null && link.isOpen() && Shadows.shadowOf(link.gatt).isConnected();
    }

    /** Whether the app turned notifications on for this characteristic on the current link. */
    public boolean isSubscribed(UUID characteristic) {
        return link != null && link.isOpen() && link.isSubscribed(characteristic);
    }

    /** Sends on the current link (if open and subscribed); for changes made by the run. */
    void notifyApp(UUID characteristic, byte[] value) {
        if (link != null && link.isOpen()) {
            link.send(characteristic, value);
        }
    }

    // *******************************************
    // READS AND WRITES FROM THE APP
    // *******************************************

    byte[] read(UUID c) {
        if (c.equals(CharBattery.BATTERY_LEVEL)) return new byte[] {(byte) battery};
        if (c.equals(CharFenriro.FENRIRO_TIME)) return heldTime();
        if (c.equals(CharFenriro.FENRIRO_GENERALSETTINGS)) return generalSettingsBytes();
        if (c.equals(CharFenriro.FENRIRO_ACTIVEMENU)) return activeMenuBytes();
        if (c.equals(CharFenriroExtended.FENRIRO_CHRONOADD)) return chronoAddBytes();
        if (c.equals(CharFenriroExtended.FENRIRO_TIMER)) return timerBytes();
        if (c.equals(CharFenriroExtended.FENRIRO_RACING_SETTINGS)) return racingSettingsBytes();
        if (c.equals(CharFenriroExtended.FENRIRO_NOTIFICATION_SETTINGS)) return notificationSettingsBytes();
        return new byte[0];
    }

    /** A write from the app; runs on the main looper, after the app's write call returned. */
    void written(WatchLink l, UUID c, byte[] v) {
        if (c.equals(CharFenriro.FENRIRO_TIME) && isSwap(v)) {
            // The swap start comes before the write confirmation, as the dashboard expects.
            l.send(CharFenriro.FENRIRO_GSS_NOTIFY, new byte[] {GSS_SWAP_START});
            l.answer(c, BluetoothGatt.GATT_SUCCESS);
            int z = zone1;
            zone1 = zone2;
            zone2 = z;
            timeFlags = v[8] & 0xF7;
            l.send(CharFenriro.FENRIRO_GSS_NOTIFY, new byte[] {GSS_SWAP_COMPLETE});
            return;
        }
        if (dfu.refuses(c, v)) {
            l.answer(c, BluetoothGatt.GATT_FAILURE);
            return;
        }
        l.answer(c, BluetoothGatt.GATT_SUCCESS);
        if (c.equals(CharFenriro.FENRIRO_TIME)) {
            if (!allFF(v, 0, 9)) {
                setTime(v);
            }
            l.send(CharFenriro.FENRIRO_GSS_NOTIFY, prefix(GSS_TIME, heldTime()));
        } else if (c.equals(CharFenriro.FENRIRO_ALARM_COMMAND)) {
            alarmCommand(l, v);
        } else if (c.equals(CharFenriro.FENRIRO_GENERALSETTINGS)) {
            settings0 = v[0] & 0xFF;
            settings1 = v[1] & 0xFF;
            l.send(CharFenriro.FENRIRO_GSS_NOTIFY, prefix(GSS_GENERALSETTINGS, generalSettingsBytes()));
        } else if (c.equals(CharFenriro.FENRIRO_SYNCHRO)) {
            synchro(l, v);
        } else if (c.equals(CharFenriroExtended.FENRIRO_CHRONOADD)) {
            chronoAdd = Arrays.copyOf(v, 3);
        } else if (c.equals(CharFenriroExtended.FENRIRO_TIMER)) {
            timer = Arrays.copyOf(v, 4);
        } else if (c.equals(CharFenriroExtended.FENRIRO_RACING_SETTINGS)) {
            racingSettings = Arrays.copyOf(v, 4);
        } else if (c.equals(CharFenriroExtended.FENRIRO_NOTIFICATION_SETTINGS)) {
            notificationSettings = Arrays.copyOf(v, 2);
        } else if (c.equals(CharFenriroExtended.FENRIRO_NOTIFICATION)) {
            notifications.add(v);
        } else if (c.equals(CharFenriroExtended.FENRIRO_REGRALLY_CONFIG)) {
            regRallyConfig(v);
        } else if (c.equals(CharFenriroExtended.FENRIRO_CHRONO_COMMAND)) {
            records.chronoCommand(l, v);
        } else if (c.equals(CharFenriroExtended.FENRIRO_RACING_COMMAND)) {
            records.racingCommand(l, v);
        } else if (c.equals(CharFenriroDFU.FENRIRO_DFUOTA_COMMAND) || c.equals(CharFenriroDFU.FENRIRO_DFUOTA_TX)) {
            dfu.written(l, c, v);
        }
    }

    // *** Time ***

    private static boolean isSwap(byte[] v) {
        return v.length >= 9 && allFF(v, 0, 8) && v[8] != -1 && (v[8] & 0x08) != 0;
    }

    /** The watch keeps real time: Robolectric's clock for the phone only moves when a run idles. */
    private static long realTime() {
        return new java.util.Date().getTime();
    }

    private Calendar utcNow() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(realTime() + clockOffsetMs);
        return cal;
    }

    /** Changes only the fields not sent as 0xFF. */
    private void setTime(byte[] v) {
        Calendar cal = utcNow();
        if (v[0] != -1) cal.set(Calendar.HOUR_OF_DAY, v[0] & 0xFF);
        if (v[1] != -1) cal.set(Calendar.MINUTE, v[1] & 0xFF);
        if (v[2] != -1) cal.set(Calendar.SECOND, v[2] & 0xFF);
        if (v[5] != -1) cal.set(Calendar.DAY_OF_MONTH, v[5] & 0xFF);
        if (v[6] != -1) cal.set(Calendar.MONTH, (v[6] & 0xFF) - 1);
        if (v[7] != -1) cal.set(Calendar.YEAR, 2000 + (v[7] & 0xFF));
        clockOffsetMs = cal.getTimeInMillis() - realTime();
        if (v[3] != -1) zone1 = v[3] & 0xFF;
        if (v[4] != -1) zone2 = v[4] & 0xFF;
        if (v[8] != -1) timeFlags = v[8] & 0xF7;
    }

    /** The 9 TIME bytes: [h, m, s, zone1, zone2, day, month, yy, flags], time in UTC. */
    public byte[] heldTime() {
        Calendar cal = utcNow();
        return bytes(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), zone1, zone2,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR) - 2000, timeFlags);
    }

    /** Sets the watch's UTC clock. */
    public void setUtcTime(long utcMillis) {
        clockOffsetMs = utcMillis - realTime();
    }

    /** Sets the two zones' offsets from UTC, e.g. (-3, 30) for UTC-3:30; once connected, sends the time as after a change made on the watch. */
    public void setTimeZones(int hour1, int minute1, int hour2, int minute2) {
        zone1 = zone(hour1, minute1);
        zone2 = zone(hour2, minute2);
        notifyApp(CharFenriro.FENRIRO_GSS_NOTIFY, prefix(GSS_TIME, heldTime()));
    }

    private static int zone(int hour, int minute) {
        if (hour < 0 && minute != 0) {
            hour--;
            minute = 60 - minute;
        }
        return ((hour + 12) << 2) | (minute / 15);
    }

    /** Offset of zone 1 from UTC in minutes. */
    private int zone1Minutes() {
        int hour = (zone1 >> 2) - 12;
        return hour * 60 + (zone1 & 3) * 15;
    }

    // *** Alarms ***

    private void alarmCommand(WatchLink l, byte[] v) {
        int id = v[1] & 0xFF;
        if (v[0] == 1) {
            for (int i = 0; i < alarms.length; i++) {
                if (id == 0xFF || id == i) {
                    l.send(CharFenriro.FENRIRO_ALARM_NOTIF, heldAlarm(i));
                }
            }
            l.send(CharFenriro.FENRIRO_ALARM_NOTIF, filled(5));
        } else if (v[0] == 2 && id < alarms.length) {
            alarms[id] = new int[] {v[2] & 0xFF, v[3] & 0xFF, v[4] & 0xFF, v[5] & 0xFF};
            l.send(CharFenriro.FENRIRO_GSS_NOTIFY, prefix(GSS_ALARM, heldAlarm(id)));
        }
    }

    /** The 5-byte alarm record [id, type<<6 | on<<5, hour, minute, dayMask]. */
    public byte[] heldAlarm(int id) {
        int[] a = alarms[id];
        return bytes(id, a[0], a[1], a[2], a[3]);
    }

    public void setAlarm(int id, int type, boolean on, int hour, int minute, int dayMask) {
        alarms[id] = new int[] {type << 6 | (on ? 1 : 0) << 5, hour, minute, dayMask};
    }

    // *** Synchronisation of the hands ***

    private void synchro(WatchLink l, byte[] v) {
        if (v[0] == 0 && v[1] == 0 && v[2] == 0) {
            synchroMode = true;
            // The hands go to the hour of time 1, on a 12-hour dial.
            Calendar now = utcNow();
            int minutes = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + zone1Minutes() + 24 * 60) % (24 * 60);
            int hour = (minutes / 60) % 12;
            l.send(CharFenriro.FENRIRO_GSS_NOTIFY, bytes(GSS_SYNCHRO, 0, 0, hour == 0 ? 12 : hour));
            l.send(CharFenriro.FENRIRO_GSS_NOTIFY, bytes(GSS_SYNCHRO, 0, 0, 0xFF));
        } else if (v[0] == -1 && v[1] == -1 && v[2] == -1) {
            synchroMode = false;
        } else {
            synchroSteps.add(new int[] {v[0] & 0xFF, v[1] & 0xFF});
        }
    }

    public boolean isInSynchroMode() {
        return synchroMode;
    }

    /** Hand adjustments received, each [item, action]. */
    public List<int[]> synchroSteps() {
        return Collections.unmodifiableList(synchroSteps);
    }

    // *** Reg rally configuration ***

    private void regRallyConfig(byte[] v) {
        for (int e = 0; e + 5 <= v.length; e += 5) {
            int head = v[e] & 0xFF;
            if (e == 0 && (head == 0xFF || (head & 0x7F) == 0)) {
                regRallyConfig.clear();
            }
            if (head == 0xFF) {
                continue;
            }
            regRallyConfigSplit = (head & 0x80) == 0;
            regRallyConfig.put(head & 0x7F, u32(v, e + 1));
        }
        // What the watch is given becomes its reg rally, not started, read back in seconds.
        records.setRegRally(0, regRallyConfigSplit);
        for (long target : regRallyConfig.values()) {
            records.addRegRallyChild(target / 100, -1);
        }
    }

    /** Configured targets by index, in 1/100 s, as the app wrote them. */
    public Map<Integer, Long> regRallyConfig() {
        return Collections.unmodifiableMap(regRallyConfig);
    }

    public boolean regRallyConfigIsSplit() {
        return regRallyConfigSplit;
    }

    // *******************************************
    // SETTABLE BY THE RUN
    // *******************************************

    public void setAnswerDelay(long ms) {
        answerDelayMs = ms;
    }

    public void setBatteryLevel(int level) {
        battery = level;
        notifyApp(CharBattery.BATTERY_LEVEL, new byte[] {(byte) level});
    }

    public void setVersions(int tiMajor, int tiMinor, int nordicMajor, int nordicMinor) {
        this.tiMajor = tiMajor;
        this.tiMinor = tiMinor;
        this.nordicMajor = nordicMajor;
        this.nordicMinor = nordicMinor;
    }

    /** Memory bank for the next firmware (0..2: fw.txt, fw.txt.1, fw.txt.2). */
    public void setNextFirmwareZone(int zone) {
        nextFirmwareZone = zone;
    }

    /** A menu being used on the watch (MENU_* bits); sends GSS 0x11 when it changes. */
    public void setActiveMenu(int menuMask) {
        boolean changed = menuMask != activeMenu;
        activeMenu = menuMask;
        if (changed) {
            notifyApp(CharFenriro.FENRIRO_GSS_NOTIFY, prefix(GSS_ACTIVE_MENU, activeMenuBytes()));
        }
    }

    /** Notification settings held: on/off and the alert per call, message, email, calendar (3 = none). */
    public void setNotificationSettings(boolean enabled, int call, int message, int email, int calendar) {
        notificationSettings = bytes(enabled ? 1 : 0, call << 6 | message << 4 | email << 2 | calendar);
    }

    // *******************************************
    // GETTERS
    // *******************************************

    public int batteryLevel() {
        return battery;
    }

    public int activeMenu() {
        return activeMenu;
    }

    public byte[] activeMenuBytes() {
        return bytes((activeMenu >> 8) & 0x3F, activeMenu & 0xFF);
    }

    /** [settings, handPark5min<<3, zone<<6 | TI major, TI minor, Nordic major, Nordic minor] */
    public byte[] generalSettingsBytes() {
        return bytes(settings0, settings1, nextFirmwareZone << 6 | (tiMajor & 0x3F), tiMinor, nordicMajor, nordicMinor);
    }

    /** [unit, distance 16 bits] */
    public byte[] chronoAddBytes() {
        return chronoAdd.clone();
    }

    /** [h, m, s, alarmType<<6] */
    public byte[] timerBytes() {
        return timer.clone();
    }

    /** [rallyHandPark<<7 | raceHandPark<<6 | miles<<5 | regHandPark<<4, length 24 bits] */
    public byte[] racingSettingsBytes() {
        return racingSettings.clone();
    }

    /** [enabled, call<<6 | message<<4 | email<<2 | calendar, 0, 0, 0, 0] */
    public byte[] notificationSettingsBytes() {
        return Arrays.copyOf(notificationSettings, 6);
    }

    /** NOTIFICATION packets received, in order: [type, title bytes..., 0xFF padding]. */
    public List<byte[]> receivedNotifications() {
        return Collections.unmodifiableList(notifications);
    }

    /** The title of a NOTIFICATION packet (bytes up to the first 0xFF). */
    public static String notificationTitle(byte[] packet) {
        int end = 1;
        while (end < packet.length && packet[end] != -1) {
            end++;
        }
        return new String(packet, 1, end - 1, Charset.defaultCharset());
    }

    // *******************************************
    // BYTES
    // *******************************************

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static byte[] filled(int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    static byte[] prefix(int first, byte[] rest) {
        byte[] b = new byte[rest.length + 1];
        b[0] = (byte) first;
        System.arraycopy(rest, 0, b, 1, rest.length);
        return b;
    }

    static boolean allFF(byte[] v, int from, int to) {
        for (int i = from; i < to; i++) {
            if (i >= v.length || v[i] != -1) {
                return false;
            }
        }
        return true;
    }

    static long u24(byte[] v, int at) {
        return (v[at] & 0xFF) << 16 | (v[at + 1] & 0xFF) << 8 | (v[at + 2] & 0xFF);
    }

    static long u32(byte[] v, int at) {
        return (long) (v[at] & 0xFF) << 24 | u24(v, at + 1);
    }
}
