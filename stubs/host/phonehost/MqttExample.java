package phonehost;

import android.app.Application;
import android.content.Context;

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
    private final MqttLines seen = new MqttLines();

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
        seen.await("state: CONNECTED");
        seen.await("other party got on common: " + id);
        seen.await("clients on broker");
        client.pushToClient(new MqttMessage(new MqttTopic(OTHER), "hello, other party"), OTHER);
        seen.await("other party got on " + OTHER);
        other.publish(id, "hello, client".getBytes(), 2, false);
        seen.await("client got on " + id);

        ShadowAlarmManager.ScheduledAlarm alarm = nextPingAlarm(context);
        see("the ping alarm goes off");
        alarm.operation.send();
        seen.await("other party got on common: " + id);
        nextPingAlarm(context);
        see("client disconnects");
        client.disconnect();
        seen.await("state: NOTCONNECTED_USERDISCONNECT");
        other.disconnect();
        other.close();

        MqttAndroidClient down = new MqttAndroidClient(context, "nobroker.invalid");
        down.addPushListener(this);
        see("client " + id + " starts against nobroker.invalid:1883, where no broker is");
        down.start();
        seen.await("state: NOTCONNECTED_UNKNOWNREASON");
    }

    /** Waits for the ping alarm, and takes it. */
    private ShadowAlarmManager.ScheduledAlarm nextPingAlarm(Context context) {
        ShadowAlarmManager.ScheduledAlarm alarm = MqttLines.nextPingAlarm(context);
        see("ping alarm set for " + (alarm.getTriggerAtMs() - Calendar.getInstance().getTimeInMillis() + 500) / 1000
                + " s ahead");
        return alarm;
    }

    private void see(String line) {
        System.out.println(line);
        seen.add(line);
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
