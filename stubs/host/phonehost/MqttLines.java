package phonehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What the MQTT library's callbacks report from their threads, as lines, awaited while the main
 * looper runs (the library's example and its test).
 */
public class MqttLines {

    private final List<String> lines = new CopyOnWriteArrayList<>();

    public void add(String line) {
        lines.add(line);
    }

    /** Waits (running the main looper) for a line that starts with the prefix, and takes it. */
    public void await(String prefix) {
        for (int i = 0; i < 200; i++, idle()) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    lines.remove(line);
                    return;
                }
            }
        }
        throw new AssertionError("not seen: " + prefix + " in " + lines);
    }

    /** Waits (running the main looper) for the library's ping alarm, and takes it. */
    public static ShadowAlarmManager.ScheduledAlarm nextPingAlarm(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 200 && alarms.peekNextScheduledAlarm() == null; i++) {
            idle();
        }
        return alarms.getNextScheduledAlarm();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
