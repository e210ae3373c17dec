/*
 * Stand-in for the Android system around the app, under Robolectric (the host): the phone's
 * Bluetooth and location switches, the activity stack, starting and binding BluetoothService as
 * Android would, and a user's fingers and eyes (tap a text, go back, allow a permission, read the
 * screen, save a screenshot). It runs the app's own code and adds no behaviour of its own.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenriro.b55.bluetooth.BluetoothService;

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
import java.util.List;
import java.util.Map;

public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> forResult = new ArrayList<>();
    private ServiceController<BluetoothService> service;
    private final File screens = new File("target/screens");

    public Host() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setLocation(true);
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        newService();
        // A new phone: FileProvider keeps the file roots it read, under the last test's folders.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    /** Holds the phone upright, then turns it on its side, as the accelerometer sees it. */
    public void turn() {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float[] gravity : new float[][] {{0f, 9.8f, 0f}, {9.8f, 0f, 0f}}) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, gravity).build());
            pump();
        }
    }

    /** The media player reaches the end of what the screen's video view plays. */
    public void videoEnds() {
        VideoView video = (VideoView) find("videoView");
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        pump();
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
            while (shadowApp.getNextStartedService() != null) {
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
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action) && !stack.isEmpty()) {
            // The system's permission dialog covers the activity until the user answers.
            stack.get(stack.size() - 1).pause();
        }
        System.out.println("[system] opened " + intent);
    }

    // endregion

    // region the user

    /** Lets time pass on the phone (ms), running what falls due, including background work. */
    public void idle(long ms) {
        long step = 50;
        for (long t = 0; t < ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            pump();
        }
        pump();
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

    /** A finger on the text's view: down, then up after ms, at the view's centre, through its window. */
    public void tap(String text) {
        press(find(text), 50);
    }

    /** A tap off the view's centre, at fractions of its width and height (a picker wheel's next value is below). */
    public void tapAt(String text, float fx, float fy) {
        View view = find(text);
        press(view, 50, fx, fy);
        // Robolectric draws no frames: one drawn after the wheel's turn lets its scroll end.
        idle(1000);
        View root = view.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888)));
        pump();
    }

    public void longTap(String text) {
        // A list item's long press starts after the tap timeout.
        press(find(text), ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
    }

    public void hold(String text, long ms) {
        press(find(text), ms);
    }

    private void press(View view, long ms) {
        press(view, ms, 0.5f, 0.5f);
    }

    private void press(View view, long ms, float fx, float fy) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        pump();
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * fx;
        float y = at[1] + view.getHeight() * fy;
        if (x < 0 || y < 0 || x > root.getWidth() || y > root.getHeight()) {
            throw new IllegalStateException(view + " is not on the screen");
        }
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ms);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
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
        ((EditText) view).setText(value);
        pump();
    }

    /** The keyboard's Done key, on the field that has focus. */
    public void done() {
        List<View> roots = windows();
        View focus = roots.get(roots.size() - 1).findFocus();
        if (focus instanceof TextView) {
            ((TextView) focus).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        pump();
    }

    public View find(String text) {
        List<View> roots = windows();
        // On screen first, then anything shown that a user could scroll to; exact text first.
        for (int pass = 0; pass < 4; pass++) {
            for (int i = roots.size() - 1; i >= 0; i--) {
                View found = find(roots.get(i), text, pass % 2 == 1, pass < 2);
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
            if (view instanceof CompoundButton) {
                shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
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

    /** One user step as the start command takes it: tap TEXT, longtap TEXT, tapat ID FX FY, hold TEXT MS, type FIELD=VALUE, done, back, scroll, allow, turn, videoends, idle MS, screen NAME. */
    public void step(String line) throws IOException {
        String[] words = line.trim().split(" ", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "tap": tap(arg); break;
            case "longtap": longTap(arg); break;
            case "tapat": {
                String[] w = arg.split(" ");
                tapAt(w[0], Float.parseFloat(w[1]), Float.parseFloat(w[2]));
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
            case "back": back(); break;
            case "done": done(); break;
            case "turn": turn(); break;
            case "scroll": scroll(); break;
            case "videoends": videoEnds(); break;
            case "allow": allow(); break;
            case "idle": idle(Long.parseLong(arg)); break;
            case "screen": System.out.println("[screen] " + screenshot(arg)); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }
}
