package phonehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Stand-in for the phone's own part (Android's activity and service managers, which Robolectric
 * only records): runs each activity the app starts (flags, finish, back, results), starts and
 * binds its services, grants the permissions the manifest declares. Used by the start command
 * and the tests.
 */
public class Phone {

    /** An activity on the stack, with who started it for a result. */
    public static class Entry {
        public final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Entry> stack = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static MqttService lastMqtt;
    /** Intents the app started that no activity of the app takes (browser, dialer, picker...). */
    public final List<ShadowActivity.IntentForResult> outside = new ArrayList<>();
    private final List<Entry> outsideCallers = new ArrayList<>();

    public Phone() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // On a phone Retrofit sees Dalvik and answers its callbacks on the main thread.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Phone.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // A phone comes with its sound streams at a middle volume (Robolectric starts them muted).
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (int stream : new int[]{AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_VOICE_CALL}) {
            audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream) / 2, 0);
        }
        // The phone's camera app takes the capture requests (the start command's answer plays it).
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Paho's MqttAndroidClient binds MqttService: Android would create it and hand its binder.
        // Created without running the main looper first, so a bind already queued gets the binder.
        ServiceController<MqttService> mqtt = Robolectric.buildService(MqttService.class);
        mqtt.get().onCreate();
        services.put(MqttService.class.getName(), mqtt);
        // A new phone's app is a new process: the previous one's broker connections end with it.
        if (lastMqtt != null) {
            try {
                lastMqtt.onDestroy();
            } catch (IllegalArgumentException e) {
                // Its network receivers went with the previous app; its connections are closed.
            }
        }
        lastMqtt = mqtt.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqtt.get().onBind(new Intent(app, MqttService.class)));
    }

    /** Starts the launcher activity as the home screen does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(new ShadowActivity.IntentForResult(intent, -1), null);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper for ms of (real and looper) time, handling what the app starts. */
    public void waitFor(long ms) {
        // The looper's clock moves by the steps taken, not by the wall clock, so a slow machine
        // still reaches every delay within ms; each step also sleeps its length for the app's threads.
        long passed = 0;
        do {
            long step = Math.min(20, ms - passed);
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            passed += step;
            settle();
        } while (passed < ms);
    }

    /** Handles started activities and services, finished activities and background loads until nothing changes. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            // A load on AsyncTask's threads (the app's loaders) posts its result here when it is done,
            // and so do the app's own threads (the service's contacts sync, the server calls), whose
            // results and provider changes would otherwise reach a later test.
            ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (loads.getActiveCount() > 0 || !loads.getQueue().isEmpty() || appThreadsRunning()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                changed = true;
            }
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                start(next, stack.isEmpty() ? null : stack.get(stack.size() - 1));
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(service.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().isFinishing()) {
                    close(i);
                    changed = true;
                }
            }
        }
    }

    /** An app thread at work, other than a call's ping and ringtone loops, which run on. */
    private static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() != Thread.State.RUNNABLE) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("ge.lemondo.myphone.ui.call.ActiveCallActivity") || name.startsWith("ge.lemondo.myphone.sip.CallManager")) {
                    break;
                }
                if (name.startsWith("ge.lemondo.myphone.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void start(ShadowActivity.IntentForResult request, Entry caller) {
        Intent intent = request.intent;
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("intent leaves the app: " + intent + (intent.getData() != null ? " " + intent.getData() : "") + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            outside.add(request);
            outsideCallers.add(caller);
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).controller.pause().stop().destroy();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).controller.get().getClass().getName().equals(component.getClassName())) {
                    while (stack.size() > i + 1) {
                        stack.remove(stack.size() - 1).controller.pause().stop().destroy();
                    }
                    stack.get(i).controller.newIntent(intent).resume();
                    return;
                }
            }
        }
        Activity previous = top();
        if (previous != null) {
            stack.get(stack.size() - 1).controller.pause();
        }
        intent.setComponent(component);
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(new Entry(controller, caller, request.requestCode));
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null && !previous.isFinishing()) {
            stack.get(stack.size() - 2).controller.stop();
        }
    }

    private void close(int index) {
        Entry entry = stack.remove(index);
        Activity activity = entry.controller.get();
        boolean wasTop = index == stack.size();
        entry.controller.pause();
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.restart().start();
        }
        if (entry.requestCode >= 0 && entry.caller != null && stack.contains(entry.caller)) {
            shadowOf(entry.caller.controller.get()).callOnActivityResult(entry.requestCode,
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.resume();
        }
        entry.controller.stop().destroy();
    }

    /** Answers the newest intent that left the app for a result (picker, camera). */
    public void answerOutside(int resultCode, Intent data) {
        int last = outside.size() - 1;
        ShadowActivity.IntentForResult request = outside.remove(last);
        Entry caller = outsideCallers.remove(last);
        if (caller != null && request.requestCode >= 0) {
            shadowOf(caller.controller.get()).callOnActivityResult(request.requestCode, resultCode, data);
        }
        settle();
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /** The views to search: the showing dialog's first, then the top activity's. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        // A shown pop-up window (PopupWindow, a spinner's drop-down) lies above the rest.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW && view.isShown()) {
                roots.add(0, view);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private int skip;

    /** A shown view whose id name or text is the given name; "name#2" is the second such view. */
    public View find(String name) {
        String[] nth = name.split("#(?=\\d+$)");
        skip = nth.length > 1 ? Integer.parseInt(nth[1]) - 1 : 0;
        for (View root : roots()) {
            View view = find(root, nth[0]);
            if (view != null) {
                return view;
            }
        }
        // A list row out of sight: the finger scrolls its list to it, then looks again.
        for (View root : roots()) {
            if (scrollTo(root, nth[0])) {
                return find(name);
            }
        }
        throw new IllegalArgumentException("no view " + name);
    }

    private boolean scrollTo(View view, String name) {
        if (view instanceof AdapterView && view.isShown()) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if ((i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition())
                        && shows(list.getAdapter().getView(i, null, list), name)) {
                    list.setSelection(i);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrollTo(((ViewGroup) view).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a row made for a list, or a visible view in it, shows the name. */
    private boolean shows(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (matches(view, name)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), name)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(View view, String name) {
        return name.equals(idName(view)) || (view instanceof TextView && name.contentEquals(((TextView) view).getText()))
                || name.equals(view.getContentDescription() == null ? null : view.getContentDescription().toString());
    }

    private View find(View view, String name) {
        if (!view.isShown()) {
            return null;
        }
        if (matches(view, name) && skip-- == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** Taps a view as a finger would: a list row goes to its list, else to the view or its clickable parent. */
    public void tap(String name) {
        View view = find(name);
        View row = rowOf(view);
        if (row != null) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            if (!view.isClickable()) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        if (view instanceof Spinner) {
            // A finger's touch: the spinner's touch listener hears it before the spinner opens.
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            settle();
            return;
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    public void longTap(String name) {
        View view = find(name);
        View row = rowOf(view);
        if (row != null && !view.isLongClickable()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
            }
        } else {
            while (!view.isLongClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performLongClick();
        }
        settle();
    }

    private View rowOf(View view) {
        while (view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                return view;
            }
            view = (View) view.getParent();
        }
        return null;
    }

    /** A finger dragged from the right of the list row that holds X to its left (shows its menu). */
    public void swipe(String name) {
        View view = find(name);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        View list = (View) view.getParent();
        float y = view.getTop() + view.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 12, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x / 6, y, 0));
        settle();
    }

    public void type(String name, String text) {
        TextView view = (TextView) find(name);
        view.requestFocus();
        view.setText(text);
        view.setError(null); // typing hides a shown error, as the keyboard's input does
        settle();
    }

    /** Scrolls the list X by a screen, up (a finger dragging down) or down, as a finger does. */
    public void scroll(String name, boolean up) {
        AbsListView list = (AbsListView) find(name);
        list.scrollListBy(up ? -list.getHeight() : list.getHeight());
        settle();
    }

    /** Presses and releases a key (its KeyEvent name, e.g. DEL) on the view X, as a keyboard does. */
    public void key(String name, String key) {
        View view = find(name);
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
