package phonehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.fenvarel.mqtt.android.lib.MqttAndroidClient;
import org.fenvarel.mqtt.android.lib.MqttClientState;
import org.fenvarel.mqtt.android.lib.MqttMessage;
import org.fenvarel.mqtt.android.lib.MqttPushEventListener;
import org.fenvarel.mqtt.android.lib.MqttTopic;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The example of the MQTT library org.fenvarel.mqtt.android.lib (README), in Robolectric since the
 * library needs an Android Context: a client against the broker on this machine, with a plain Paho
 * client as the other party; then a client whose broker cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttExample implements MqttPushEventListener {

    private static final String OTHER = "example-other";
    private final List<String> seen = new ArrayList<>();

    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(MqttExample.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MqttClient other = new MqttClient("tcp://127.0.0.1:1883", OTHER, new MemoryPersistence());
        IMqttMessageListener heard = (topic, message) -> see("other party got on " + topic + ": " + message);
        other.connect();
        other.subscribe(OTHER, 2, heard);
        other.subscribe("common", 0, heard); // the library's common topic

        MqttAndroidClient client = new MqttAndroidClient(context, "127.0.0.1");
        String id = client.getIdClient();
        client.addPushListener(this);
        see("client " + id + " starts against 127.0.0.1:1883");
        client.start();
        await("state: CONNECTED");
        await("other party got on common: " + id);
        await("clients on broker");
        client.pushToClient(new MqttMessage(new MqttTopic(OTHER), "hello, other party"), OTHER);
        await("other party got on " + OTHER);
        other.publish(id, "hello, client".getBytes(), 2, false);
        await("client got on " + id);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = nextPingAlarm(alarms);
        see("the ping alarm goes off");
        alarm.operation.send();
        await("other party got on common: " + id);
        nextPingAlarm(alarms);
        see("client disconnects");
        client.disconnect();
        await("state: NOTCONNECTED_USERDISCONNECT");
        other.disconnect();
        other.close();

        MqttAndroidClient down = new MqttAndroidClient(context, "nobroker.invalid");
        down.addPushListener(this);
        see("client " + id + " starts against nobroker.invalid:1883, where no broker is");
        down.start();
        await("state: NOTCONNECTED_UNKNOWNREASON");
    }

    /** Waits (running the main looper) for the ping alarm, and takes it. */
    private ShadowAlarmManager.ScheduledAlarm nextPingAlarm(ShadowAlarmManager alarms) {
        for (int i = 0; i < 200 && alarms.peekNextScheduledAlarm() == null; i++) {
            idle();
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        see("ping alarm set for " + (alarm.getTriggerAtMs() - Calendar.getInstance().getTimeInMillis() + 500) / 1000
                + " s ahead");
        return alarm;
    }

    private synchronized void see(String line) {
        System.out.println(line);
        seen.add(line);
    }

    /** Waits (running the main looper) for a line that starts with the prefix, and takes it. */
    private void await(String prefix) {
        for (int i = 0; i < 200; i++, idle()) {
            synchronized (this) {
                for (String line : seen) {
                    if (line.startsWith(prefix)) {
                        seen.remove(line);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("not seen: " + prefix);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onConnectionStateChanged(MqttClientState newState) {
        see("state: " + newState + " (" + newState.getMessage() + ")");
    }

    @Override
    public void onClientConnectedOnBroker(List<String> connectedClientId) {
        see("clients on broker: " + connectedClientId);
    }

    @Override
    public void onPushMessageReceived(MqttMessage mqttMessage) {
        see("client got on " + mqttMessage.getTopic().getName() + ": " + mqttMessage.getContentText());
    }
}
