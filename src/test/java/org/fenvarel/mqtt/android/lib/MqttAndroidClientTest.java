package org.fenvarel.mqtt.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import phonehost.MqttLines;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttAndroidClientTest implements MqttPushEventListener {

    /**
     * The tests build their clients from a host alone and reach this same broker, so without
     * setPort a client ends up on port 1883.
     */
    private static final String BROKER = "tcp://127.0.0.1:1883";
    private final MqttLines events = new MqttLines();
    private final List<MqttClientState> states = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private ShadowAlarmManager.ScheduledAlarm pingAlarm;

    @Test
    public void connectsAnnouncesTalksPingsAndDisconnects() throws Exception {
        MqttClient other = other();
        MqttAndroidClient client = start("127.0.0.1");
        String id = client.getIdClient();
        // The client announces its id on the common topic; the listener then gets the list of
        // clients, written by List.toString, holding only this id since the Paho party never
        // announces itself.
        events.await("other got common: " + id);
        events.await("clients [" + id + "]");
        // Compared as sets: the client subscribes to exactly its own id topic and the common
        // topic, in any order.
        assertEquals(new HashSet<>(Arrays.asList(new MqttTopic(id), Installation.getCommonTopic())),
                new HashSet<>(client.getSubscribedTopics()));
        // Even with a null topic the message arrives on the topic named by the second argument,
        // the other party's id.
        client.pushToClient(new MqttMessage(null, "hi"), "test-other");
        events.await("other got test-other: hi");
        other.publish(id, "hello".getBytes(), 2, false);
        events.await("got " + id + ": hello");

        // Firing the alarm by hand runs the ping, which republishes the id on common; the ping
        // then sets the next alarm, which is taken below.
        pingAlarm.operation.send();
        events.await("other got common: " + id);
        pingAlarm = MqttLines.nextPingAlarm(context());
        client.disconnect();
        // No reconnect states appear between the connect and the user disconnect.
        assertEquals(Arrays.asList(MqttClientState.CONNECTING, MqttClientState.CONNECTED,
                MqttClientState.NOTCONNECTED_USERDISCONNECT), states);
        other.disconnect();
    }

    @Test
    public void blankTopicIsRefusedAndKeptOut() {
        MqttAndroidClient client = start("127.0.0.1");
        client.bind(new MqttTopic(" "));
        client.bind(new MqttTopic("news", 1));
        // The blank name yields SUBSCRIBE_ERROR, and the later valid bind adds no state after it.
        assertEquals(MqttClientState.SUBSCRIBE_ERROR, states.get(states.size() - 1));
        // A topic built without the second argument matches the one bound with 1, so membership
        // here goes by name.
        assertTrue(client.getSubscribedTopics().contains(new MqttTopic("news")));
        assertFalse(client.getSubscribedTopics().contains(new MqttTopic(" ")));
        client.disconnect();
    }

    @Test
    public void repeatedMessageIsDeliveredEachTime() throws Exception {
        MqttClient other = other();
        MqttAndroidClient client = start("127.0.0.1");
        // Two equal payloads in a row check that repeats are not dropped; awaiting only b and then
        // asserting the whole list relies on the three arriving in order.
        for (String text : new String[] {"a", "a", "b"}) {
            other.publish(client.getIdClient(), text.getBytes(), 2, false);
        }
        events.await("got " + client.getIdClient() + ": b");
        assertEquals(Arrays.asList("a", "a", "b"), received);
        client.disconnect();
        other.disconnect();
    }

    @Test
    public void binaryPayloadCrossesAParcelUnchanged() {
        // 0xff and a lone trailing 0xc3 are not valid UTF-8, so a round trip through text would
        // alter them; only a byte-exact parcel round trip passes.
        MqttMessage message = new MqttMessage(new MqttTopic("news"), new byte[] {(byte) 0xff, 0, (byte) 0xc3});
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        // Reading starts where the write left off, so the position is rewound first.
        parcel.setDataPosition(0);
        assertArrayEquals(message.getContent(), MqttMessage.CREATOR.createFromParcel(parcel).getContent());
    }

    @Test
    public void portSetBeforeStartIsUsed() {
        MqttAndroidClient client = new MqttAndroidClient(context(), "127.0.0.1");
        // No broker listens on port 1, so the failed connect proves the port reached the
        // connection; with the default 1883 the local broker would answer.
        client.setPort("1"); // no broker listens there
        client.addPushListener(this);
        client.start();
        // The ping alarm is set even when the connect fails, so taking it marks the end of start.
        MqttLines.nextPingAlarm(context());
        assertEquals(Arrays.asList(MqttClientState.CONNECTING, MqttClientState.NOTCONNECTED_UNKNOWNREASON), states);
    }

    @Test
    public void disconnectOfAClientNeverMadeIsReported() {
        // start() is never called, yet disconnect still reports the user-disconnect state and
        // nothing else.
        MqttAndroidClient client = new MqttAndroidClient(context(), "no host");
        client.addPushListener(this);
        client.disconnect();
        assertEquals(Arrays.asList(MqttClientState.NOTCONNECTED_USERDISCONNECT), states);
    }

    @Test
    public void unreachableBrokerIsToldFromMissingNetwork() {
        // The .invalid domain never resolves, so the connect fails while a network is still
        // active.
        start("nobroker.invalid");
        assertEquals(Arrays.asList(MqttClientState.CONNECTING, MqttClientState.NOTCONNECTED_UNKNOWNREASON), states);

        states.clear();
        ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same failure is followed by WAITINGFORINTERNET; states was
        // cleared, so the list covers only this second start.
        shadowOf(network).setActiveNetworkInfo(null);
        start("nobroker.invalid");
        assertEquals(Arrays.asList(MqttClientState.CONNECTING, MqttClientState.NOTCONNECTED_UNKNOWNREASON,
                MqttClientState.NOTCONNECTED_WAITINGFORINTERNET), states);
    }

    @Test
    public void lostConnectionIsReportedAndMadeAgain() throws Exception {
        MqttAndroidClient client = start("127.0.0.1");
        // Waiting for CONNECTED first keeps the takeover below from racing the client's own
        // connect.
        events.await("state CONNECTED");
        // the broker drops a client when another connects with its id
        new MqttClient(BROKER, client.getIdClient(), new MemoryPersistence()).connect();
        // The drop shows as NOTCONNECTED_UNKNOWNREASON and the client connects again by itself,
        // with no new start.
        events.await("state NOTCONNECTED_UNKNOWNREASON");
        events.await("state CONNECTED");
        assertEquals(Arrays.asList(MqttClientState.CONNECTING, MqttClientState.CONNECTED,
                MqttClientState.NOTCONNECTED_UNKNOWNREASON, MqttClientState.CONNECTED), states);
        client.disconnect();
    }

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts a client and waits until it is started: its first ping alarm is set. */
    private MqttAndroidClient start(String host) {
        MqttAndroidClient client = new MqttAndroidClient(context(), host);
        client.addPushListener(this);
        client.start();
        pingAlarm = MqttLines.nextPingAlarm(context());
        return client;
    }

    private MqttClient other() throws Exception {
        // Its own topic at QoS 2 receives what pushToClient sends; common at QoS 0 receives the
        // announcements.
        MqttClient other = new MqttClient(BROKER, "test-other", new MemoryPersistence());
        other.connect();
        other.subscribe("test-other", 2, (topic, message) -> events.add("other got " + topic + ": " + message));
        other.subscribe("common", 0, (topic, message) -> events.add("other got " + topic + ": " + message));
        return other;
    }

    @Override
    public synchronized void onConnectionStateChanged(MqttClientState newState) {
        states.add(newState);
        events.add("state " + newState);
    }

    @Override
    public void onClientConnectedOnBroker(List<String> connectedClientId) {
        events.add("clients " + connectedClientId);
    }

    @Override
    public synchronized void onPushMessageReceived(MqttMessage mqttMessage) {
        received.add(mqttMessage.getContentText());
        // The line "got <topic>: <text>" is the form the tests await.
        events.add("got " + mqttMessage.getTopic().getName() + ": " + mqttMessage.getContentText());
    }
}
