/*
 * Stand-in for the Android system around the app, under Robolectric (the host): the phone's
 * Bluetooth and location switches, the activity stack, starting and binding BluetoothService as
 * Android would, the notification access setting, other apps' notifications, incoming calls and
 * the phone's contacts, and a user's fingers and eyes (tap a text, go back, allow a permission,
 * read the screen, save a screenshot). It runs the app's own code and adds no behaviour of its own.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenriro.b55.bluetooth.BluetoothService;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Host implements TestRule {

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> forResult = new ArrayList<>();
    /** What the app opened in other apps (browser, share sheet, system settings). */
    public final List<Intent> opened = new ArrayList<>();
    private ServiceController<BluetoothService> service;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private Service listener;
    private int ids;
    private final File screens = new File("target/screens");
    private EditText typing;

    public Host() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setLocation(true);
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        newService();
        forgetFileProviderFolders();
    }

    /** Each test's phone has new app folders; the support FileProvider keeps the first it saw. */
    private static void forgetFileProviderFolders() {
        try {
            Field cache = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Holds the phone upright, then turns it on its side and holds it there, not quite still, as
     * the accelerometer sees it: its readings come faster than a new screen opens.
     */
    public void turn() {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float[] gravity : new float[][] {{0f, 9.8f, 0f}, {9.8f, 0f, 0f}, {9.8f, 0.5f, 0f}}) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, gravity).build());
        }
        pump();
    }

    /** The phone turns: Android keeps the top activity's state, destroys it and makes it anew from that state. */
    public void rotate() {
        stack.get(stack.size() - 1).recreate();
        pump();
    }

    /** The user goes to the home screen for ms and comes back: the top activity stops, then starts again. */
    public void away(long ms) {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().saveInstanceState(new android.os.Bundle()).stop();
        idle(ms);
        top.restart().resume();
        pump();
    }

    /** The media player reaches the end of what the screen's video view plays. */
    public void videoEnds() {
        VideoView video = (VideoView) find("videoView");
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        pump();
    }

    /** As a JUnit rule: after the test the app's process ends, activities and service included. */
    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    base.evaluate();
                } finally {
                    end();
                }
            }
        };
    }

    /** The app's process ends: activities and services are destroyed, their timers stop. */
    public void end() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (i == stack.size() - 1 && !controller.get().isFinishing()) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        stack.clear();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    public void setLocation(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Starts the launcher activity, as the phone's home screen does. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher);
        pump();
        return top();
    }

    /** Starts the app as a returning user whose phone saved this watch address when pairing. */
    public Activity launchPaired(String address) {
        app.getSharedPreferences("PREFS_FENRIRO", Context.MODE_PRIVATE).edit()
                .putString("PREFS_LAST_CONNECTED_DEVICE", address).commit();
        launch();
        idle(1000);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public BluetoothService service() {
        return service.get();
    }

    // region system

    private void newService() {
        service = Robolectric.buildService(BluetoothService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.get().onBind(null));
    }

    /** Runs what is due on the main thread, then lets the system answer what the app asked. */
    public void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent stopped = shadowApp.getNextStoppedService();
            if (stopped != null || shadowOf(service.get()).isStoppedBySelf()) {
                // A stopped service is destroyed; the next start or bind creates a new one.
                service.destroy();
                newService();
                changed = true;
            }
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                start(started);
                changed = true;
            }
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null) {
                open(next);
                changed = true;
            }
            Activity top = top();
            if (top != null && top.isFinishing()) {
                close();
                changed = true;
            }
            if (!changed) {
                return;
            }
        }
    }

    /** BluetoothService is the one made above; another of the app's services gets each start. */
    private void start(Intent intent) {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (!name.equals(BluetoothService.class.getName()) && name.startsWith(app.getPackageName())) {
            running(intent).onStartCommand(intent, 0, ++ids);
        }
    }

    /** The app's service this intent names, created the first time it is started or bound. */
    private Service running(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        return controller.get();
    }

    private void open(Intent sent) {
        ShadowActivity.IntentForResult result = shadowOf(app).peekNextStartedActivityForResult();
        // Android hands the activity a copy of the intent made through a Parcel, extras included.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        if (result != null && result.intent == sent) {
            shadowOf(app).getNextStartedActivityForResult();
            forResult.add(intent);
        }
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside(intent);
            return;
        }
        Class<? extends Activity> type;
        int launchMode;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            launchMode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean singleTop = launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = indexOf(type);
            if (at >= 0) {
                while (stack.size() > at + 1) {
                    ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                    gone.pause().stop().destroy();
                }
                ActivityController<? extends Activity> found = stack.get(at);
                if (singleTop) {
                    found.newIntent(intent).restart().resume();
                    return;
                }
                stack.remove(at).destroy();
            }
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (singleTop && previous != null && type.isInstance(previous.get())) {
            previous.pause().newIntent(intent).resume();
            return;
        }
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            // Finished in onCreate: Android destroys it without starting or resuming it.
            controller.destroy();
        } else {
            stack.add(controller);
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        if (previous != null && !previous.get().isFinishing()) {
            previous.saveInstanceState(new android.os.Bundle()).stop();
        }
    }

    private int indexOf(Class<? extends Activity> type) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i).get())) {
                return i;
            }
        }
        return -1;
    }

    /** The finishing top activity goes; the one below comes back, with a result if asked for. */
    private void close() {
        ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
        Activity finished = gone.get();
        gone.pause().stop().destroy();
        if (stack.isEmpty()) {
            return;
        }
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        if (below.get().isFinishing()) {
            return; // the next pump round closes it too
        }
        Intent started = finished.getIntent();
        if (forResult.remove(started)) {
            shadowOf(below.get()).receiveResult(started, shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        below.restart().resume();
    }

    /** Intents for other apps: the system screens a user would use, or a note of what opened. */
    private void outside(Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        } else if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(action)) {
            setLocation(true);
        } else if (Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.equals(action)) {
            allowNotificationAccess();
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action) && !stack.isEmpty()) {
            // The system's permission dialog covers the activity until the user answers.
            stack.get(stack.size() - 1).pause();
        }
        opened.add(intent);
        System.out.println("[system] opened " + intent);
    }

    /** In the notification access settings the user switches the app's listener on; Android binds it. */
    public void allowNotificationAccess() {
        Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ServiceInfo info = app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo;
        ComponentName component = new ComponentName(info.packageName, info.name);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", component.flattenToString());
        listener = running(bind.setComponent(component));
        ((NotificationListenerService) listener).onListenerConnected();
    }

    /** Another app posts a notification (category as Android names it: msg, email, call, event; - for none). */
    public void post(String packageName, String category, String title) {
        Notification notification = new Notification.Builder(app, "standin")
                .setCategory("-".equals(category) ? null : category).setContentTitle(title).build();
        StatusBarNotification posted = new StatusBarNotification(packageName, packageName, ++ids, null, 0, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        if (listener != null) {
            ((NotificationListenerService) listener).onNotificationPosted(posted);
        }
        pump();
    }

    /** A call comes in: the phone rings and Android sends PHONE_STATE to the receivers asking for it. */
    public void ring(String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        pump();
    }

    /** Saves a contact in the phone's address book. */
    public void addContact(String name, String number) {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.names.put(number, name);
    }

    /** The phone's contacts provider, answering a phone-number lookup (PhoneLookup) by name. */
    public static class Contacts extends ContentProvider {
        static final Map<String, String> names = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME});
            String name = names.get(uri.getLastPathSegment());
            if (name != null) {
                cursor.addRow(new Object[] {name});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // endregion

    // region the user

    /**
     * Lets ms pass as a user waits: real time with the phone's clock, so that work on real threads
     * (the firmware server's answer, the firmware update) keeps pace with the app.
     */
    public void idleInRealTime(long ms) {
        for (long t = 0; t < ms; t += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle(100);
        }
    }

    /** Lets time pass on the phone (ms), running what falls due, including background work. */
    public void idle(long ms) {
        long step = 50;
        for (long t = 0; t < ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            for (View root : windows()) {
                frame(root);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            pump();
        }
        pump();
    }

    /** What drawing a frame does for moving views (a sliding drawer, a flung list): they settle a step. */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Answers the last permission request as a user who taps "Allow". */
    public void allow() {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission was asked for");
        }
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        stack.get(stack.size() - 1).resume();
        pump();
    }

    public void back() {
        Activity activity = top();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            dialog.onBackPressed();
        } else {
            activity.onBackPressed();
        }
        pump();
    }

    /** A tap on the right edge of the screen, e.g. on the dimmed content beside an open drawer. */
    public void tapEdge() {
        View root = windows().get(windows().size() - 1);
        float x = root.getWidth() - 2;
        float y = root.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** A finger on the text's view: down, then up after ms, at the view's centre, through its window. */
    public void tap(String text) {
        press(find(text), 50);
    }

    /** Held past the long-press time, which a list item starts counting after the tap time. */
    public void longTap(String text) {
        press(find(text), ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
    }

    public void hold(String text, long ms) {
        press(find(text), ms);
    }

    private void press(View view, long ms) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        pump();
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        if (x < 0 || y < 0 || x > root.getWidth() || y > root.getHeight()) {
            throw new IllegalStateException(view + " is not on the screen");
        }
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ms);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** The keyboard's action key (Done, Go...) for the field last typed into. */
    public void done() {
        typing.onEditorAction(typing.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        pump();
    }

    /**
     * Turns the number wheel (NumberPicker) with this view id name as a finger does, one row per
     * slow drag (up for the next value, down for the previous), until it shows value; or sets a
     * date picker's calendar to the day value names.
     */
    public void pick(String id, String value) {
        View wheel = find(id);
        if (wheel instanceof DatePicker) {
            // A calendar (datePicker, VALUE YYYY-MM-DD): the day a finger picks with its year list,
            // month arrows and day cells.
            String[] date = value.trim().split("-");
            ((DatePicker) wheel).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
            pump();
            return;
        }
        com.shawnlin.numberpicker.NumberPicker picker = (com.shawnlin.numberpicker.NumberPicker) wheel;
        int target = Integer.MIN_VALUE;
        for (int v = picker.getMinValue(); v <= picker.getMaxValue(); v++) {
            if (shown(picker, v).equals(value.trim())) {
                target = v;
            }
        }
        if (target == Integer.MIN_VALUE) {
            throw new IllegalStateException(id + " has no value " + value);
        }
        int row;
        try {
            Field size = picker.getClass().getDeclaredField("mSelectorElementSize");
            size.setAccessible(true);
            row = size.getInt(picker);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        int slop = ViewConfiguration.get(picker.getContext()).getScaledTouchSlop() + 1;
        for (int turns = 0; picker.getValue() != target && turns < 200; turns++) {
            int direction = target > picker.getValue() ? -1 : 1;
            View root = picker.getRootView();
            int[] at = new int[2];
            picker.getLocationInWindow(at);
            float x = at[0] + picker.getWidth() / 2f;
            float y = at[1] + picker.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            y += direction * slop;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
            for (int step = 1; step <= 4; step++) {
                int part = row * step / 4 - row * (step - 1) / 4;
                y += direction * part;
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 + step * 100, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            // Held still before lifting, so the wheel does not fling on.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, x, y, 0));
            idle(100);
        }
        if (picker.getValue() != target) {
            throw new IllegalStateException(id + " does not turn to " + value);
        }
    }

    private static String shown(com.shawnlin.numberpicker.NumberPicker picker, int v) {
        if (picker.getDisplayedValues() != null) {
            return picker.getDisplayedValues()[v - picker.getMinValue()].trim();
        }
        return picker.getFormatter() != null ? picker.getFormatter().format(v) : String.valueOf(v);
    }

    /** A quick swipe to the left, from the middle of the view that shows text, over half the screen. */
    public void swipe(String text) {
        View view = find(text);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x - step * root.getWidth() / 10f, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - root.getWidth() / 2f, y, 0));
        idle(500);
    }

    /** A swipe up on the first list or scroll view on screen that can move further down. */
    public void scroll() {
        List<View> roots = windows();
        View scrollable = scrollable(roots.get(roots.size() - 1));
        if (scrollable instanceof AbsListView) {
            ((AbsListView) scrollable).scrollListBy(scrollable.getHeight() / 2);
        } else if (scrollable != null) {
            scrollable.scrollBy(0, scrollable.getHeight() / 2);
        }
        idle(100);
    }

    private static View scrollable(View view) {
        if (!onScreen(view)) {
            return null;
        }
        if (view.canScrollVertically(1)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = scrollable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the edit text that shows this text or hint. */
    public void type(String field, String value) {
        View view = find(field);
        typing = (EditText) view;
        typing.setText(value);
        pump();
    }

    public View find(String text) {
        int at = text.lastIndexOf('@');
        if (at > 0) {
            // TEXT@NEAR: the TEXT closest to the view showing NEAR (e.g. None@Email in a list of rows).
            for (View near = find(text.substring(at + 1)); near != null; near = near.getParent() instanceof View ? (View) near.getParent() : null) {
                View found = near instanceof ViewGroup ? find(near, text.substring(0, at), false, false) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        List<View> roots = windows();
        // On screen first, then anything shown that a user could scroll to; exact text first.
        for (int pass = 0; pass < 4; pass++) {
            for (int i = roots.size() - 1; i >= 0; i--) {
                View found = find(roots.get(i), text, pass > 1, pass % 2 == 0);
                if (found != null) {
                    return found;
                }
            }
        }
        throw new IllegalStateException("nothing shows \"" + text + "\"\n" + texts());
    }

    /** Shown and at least partly inside its window: what a user can see. */
    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private View find(View view, String text, boolean loose, boolean visible) {
        if (visible ? !onScreen(view) : !view.isShown()) {
            return null;
        }
        String shown = label(view);
        if (shown != null && (loose ? shown.toLowerCase().contains(text.toLowerCase()) : shown.equalsIgnoreCase(text))) {
            return view;
        }
        String id = idName(view);
        if (!loose && id != null && id.equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, loose, visible);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String label(View view) {
        if (view instanceof EditText && ((EditText) view).getText().length() == 0 && ((EditText) view).getHint() != null) {
            return ((EditText) view).getHint().toString();
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The windows of the top activity, bottom first: its own, then its dialogs. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        List<View> result = new ArrayList<>();
        if (top() == null) {
            return result;
        }
        result.add(top().getWindow().getDecorView());
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field field = global.getDeclaredField("mViews");
            field.setAccessible(true);
            for (View root : new ArrayList<>((List<View>) field.get(instance))) {
                if (activityOf(root.getContext()) == top() && root.isShown() && !result.contains(root)) {
                    result.add(root);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** What the screen shows as text, window by window. */
    public String texts() {
        StringBuilder out = new StringBuilder("== " + (top() == null ? "(no activity)" : top().getClass().getSimpleName()) + "\n");
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                out.append("-- window ").append(i).append('\n');
            }
            texts(roots.get(i), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().trim();
            if (view instanceof Checkable) {
                shown = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + shown;
            } else if (view instanceof EditText && shown.isEmpty() && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (!shown.isEmpty()) {
                out.append(view.isEnabled() ? "" : "(disabled) ").append(shown.replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the top activity and its dialogs into target/screens/NAME.png. */
    public File screenshot(String name) throws IOException {
        List<View> roots = windows();
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            if (i > 0) {
                canvas.drawColor(0x66000000);
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(i == 0 ? 0 : (base.getWidth() - root.getWidth()) / 2f, i == 0 ? 0 : (base.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        screens.mkdirs();
        File file = new File(screens, name + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    // endregion

    /** One user step as the start command takes it: tap TEXT, longtap TEXT, pick WHEEL VALUE, swipe TEXT, hold TEXT MS, type FIELD=VALUE, done, back, tapedge, scroll, allow, turn, rotate, videoends, idle MS, screen NAME, notify CATEGORY PACKAGE TITLE, ring NUMBER. */
    public void step(String line) throws IOException {
        String[] words = line.trim().split(" ", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "tap": tap(arg); break;
            case "longtap": longTap(arg); break;
            case "pick": {
                int cut = arg.indexOf(' ');
                pick(arg.substring(0, cut), arg.substring(cut + 1));
                break;
            }
            case "hold": {
                int cut = arg.lastIndexOf(' ');
                hold(arg.substring(0, cut), Long.parseLong(arg.substring(cut + 1)));
                break;
            }
            case "type": {
                int cut = arg.indexOf('=');
                type(arg.substring(0, cut), arg.substring(cut + 1));
                break;
            }
            case "done": done(); break;
            case "back": back(); break;
            case "tapedge": tapEdge(); break;
            case "turn": turn(); break;
            case "rotate": rotate(); break;
            case "scroll": scroll(); break;
            case "swipe": swipe(arg); break;
            case "videoends": videoEnds(); break;
            case "allow": allow(); break;
            case "idle": idleInRealTime(Long.parseLong(arg)); break;
            case "notify": {
                String[] parts = arg.split(" ", 3);
                post(parts[1], parts[0], parts.length > 2 ? parts[2] : null);
                break;
            }
            case "ring": ring(arg); break;
            case "screen": System.out.println("[screen] " + screenshot(arg)); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }
}
