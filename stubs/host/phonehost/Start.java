/*
 * Runs the app under Robolectric as a single JUnit test and drives it with typed lines. session()
 * registers the contacts provider, launches through Phone and reads standard input until "quit" or
 * end of input, handing each line to run(). broadcast, crash and sip call phone.settle()
 * afterwards. After each line, the newest toast is printed only if its text differs from the one
 * seen before.
 */
package phonehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.pjsip.pjsua2.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: boots the app in Robolectric as a phone would and reads typed commands on
 * standard input (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(0);
    }

    private Phone phone;
    private String lastToast;

    @Test
    public void session() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        phone = new Phone();
        phone.launch();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        System.out.print("> ");
        System.out.flush();
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            try {
                if (!line.isEmpty()) {
                    run(line);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                System.out.println("toast: " + toast);
            }
            lastToast = toast;
            System.out.print("> ");
            System.out.flush();
        }
    }

    private void run(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "show": show(); break;
            case "tap": phone.tap(rest); break;
            case "longtap": phone.longTap(rest); break;
            case "type": {
                String[] parts = rest.split(" ", 2);
                phone.type(parts[0], parts.length > 1 ? parts[1] : "");
                break;
            }
            case "key": {
                String[] parts = rest.split(" ", 2);
                phone.key(parts[0], parts[1]);
                break;
            }
            case "scroll": {
                String[] parts = rest.split(" ", 2);
                phone.scroll(parts[0], parts.length < 2 || parts[1].equals("up"));
                break;
            }
            case "swipe": phone.swipe(rest); break;
            case "back": phone.back(); break;
            case "launch": phone.launch(); break;
            case "wait": phone.waitFor(rest.isEmpty() ? 1000 : Long.parseLong(rest)); break;
            case "screenshot": screenshot(rest.isEmpty() ? "screen.png" : rest); break;
            case "broadcast": broadcast(rest); break;
            case "answer": answer(rest); break;
            case "notifications":
                for (Notification n : phone.notifications()) {
                    System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                break;
            case "sip": sip(rest); break;
            case "crash": crash(); break;
            case "prefs":
                for (java.util.Map.Entry<String, ?> e : android.preference.PreferenceManager
                        .getDefaultSharedPreferences(phone.app).getAll().entrySet()) {
                    System.out.println("pref: " + e.getKey() + " = " + e.getValue());
                }
                break;
            default: System.out.println("commands: show, tap X, longtap X, type X TEXT, key X NAME, scroll X up|down, swipe X, back, launch, wait MS, "
                    + "screenshot FILE, broadcast ACTION [k=v ...], answer FILE, notifications, prefs, "
                    + "sip incoming NUMBER|answer|busy|hangup|message TEXT|log, crash, quit");
        }
    }

    private void show() {
        Activity top = phone.top();
        System.out.println("screen: " + (top == null ? "none" : top.getClass().getSimpleName()));
        for (View root : phone.roots()) {
            dump(root, 1);
        }
    }

    private void dump(View view, int depth) {
        if (!view.isShown()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String id = phone.idName(view);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                sb.append(" \"").append(text.getText()).append('"');
            } else if (text.getHint() != null) {
                sb.append(" hint \"").append(text.getHint()).append('"');
            }
            if (text.getError() != null) {
                sb.append(" error \"").append(text.getError()).append('"');
            }
        }
        if (view.getContentDescription() != null) {
            sb.append(" desc \"").append(view.getContentDescription()).append('"');
        }
        if (view instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL() != null) {
            String page = shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL().data;
            sb.append(" \"").append(android.text.Html.fromHtml(page, 0).toString().trim().replace('\n', ' ')).append('"');
        }
        if (view instanceof Checkable && !(view instanceof CompoundButton && false)) {
            sb.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (!view.isEnabled()) {
            sb.append(" [disabled]");
        }
        if (view.isSelected()) {
            sb.append(" [selected]");
        }
        if (view instanceof android.support.v7.widget.RecyclerView && ((android.support.v7.widget.RecyclerView) view).getAdapter() != null) {
            sb.append(" rows ").append(((android.support.v7.widget.RecyclerView) view).getAdapter().getItemCount());
        }
        if (view instanceof AdapterView) {
            sb.append(" rows ").append(((AdapterView<?>) view).getCount());
        }
        if (id != null || sb.length() > 0) {
            System.out.println("  ".repeat(depth) + (id == null ? "" : id + " ") + view.getClass().getSimpleName() + sb);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // A view that printed nothing adds no indent level, so its children keep the
                // parent's depth.
                dump(group.getChildAt(i), id != null || sb.length() > 0 ? depth + 1 : depth);
            }
        }
    }

    private void screenshot(String file) throws Exception {
        View root = phone.top().getWindow().getDecorView();
        // Math.max(1, …) keeps the size at least 1 before layout, since createBitmap rejects a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(file).getAbsolutePath());
    }

    /** broadcast ACTION key=value ... (a value may hold spaces: pairs split only before "key=") */
    private void broadcast(String rest) {
        // The lookahead splits only at a space followed by a key and "=", so "ACTION a=x y b=z"
        // gives ACTION, "a=x y" and "b=z".
        String[] parts = rest.split(" (?=[^ =]+=)");
        Intent intent = new Intent(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            intent.putExtra(pair[0], pair[1]);
        }
        phone.app.sendBroadcast(intent);
        phone.settle();
    }

    /** Answers the pending picker (with the file's URI) or camera (the file written where it asked). */
    private void answer(String path) throws Exception {
        Intent request = phone.outside.get(phone.outside.size() - 1).intent;
        File file = new File(path);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = phone.app.getContentResolver().openOutputStream(output);
                 InputStream in = Files.newInputStream(file.toPath())) {
                in.transferTo(out);
            }
            phone.answerOutside(Activity.RESULT_OK, new Intent());
        } else {
            phone.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
    }

    /**
     * An uncaught exception on the main thread, handed to the default handler as Android's runtime
     * does. The run must go on, so System.exit is refused; the alarm the handler set then fires.
     */
    @SuppressWarnings("removal")
    private void crash() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) phone.app.getSystemService(android.content.Context.ALARM_SERVICE);
        // Alarms scheduled before the crash are kept so that only the ones the handler sets are
        // fired below.
        java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> before = shadowOf(alarms).getScheduledAlarms();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("crash from the start command"));
        } catch (SecurityException e) {
            System.out.println("the process would end here: " + e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        phone.settle();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (!before.contains(alarm)) {
                System.out.println("alarm fires: " + shadowOf(alarm.operation).getSavedIntent());
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        phone.settle();
    }

    private void sip(String rest) {
        String[] parts = rest.split(" ", 2);
        switch (parts[0]) {
            case "incoming": SipServer.incomingCall(parts[1]); break;
            case "answer": SipServer.answer(); break;
            case "busy": SipServer.busy(); break;
            case "hangup": SipServer.hangUp(); break;
            case "message": SipServer.sendMessage(parts[1]); break;
            case "log": System.out.println(SipServer.log()); break;
            default: System.out.println("sip incoming NUMBER|answer|busy|hangup|message TEXT|log");
        }
        phone.settle();
    }
}
