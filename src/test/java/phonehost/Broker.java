package phonehost;

import ge.lemondo.myphone.paho.Connection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** The other party of a chat: a plain Paho client on the broker at 127.0.0.1:1883 (for the tests). */
public class Broker {

    private final MqttClient client;
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    /** Listens on the topics. */
    public Broker(String... topics) throws MqttException {
        client = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        for (String topic : topics) {
            client.subscribe(topic, 1, (t, message) -> heard.add(t + " " + message));
        }
    }

    public void publish(String topic, String payload) throws MqttException {
        client.publish(topic, payload.getBytes(), 1, false);
    }

    /** The next message heard, as "topic payload", while the phone runs for up to 5 s; null if none. */
    public String next(Phone phone) {
        for (int i = 0; i < 50 && heard.isEmpty(); i++) phone.waitFor(100);
        return heard.poll();
    }

    /** The app of a signed-in user (Users), started, with its chat connected and subscribed. */
    public static Phone signedInPhone() {
        Users.signIn();
        return startedPhone();
    }

    /** The app of the saved user, started, with its chat connected and subscribed. */
    public static Phone startedPhone() {
        Phone phone = new Phone();
        phone.launch();
        for (int i = 0; i < 50 && !Connection.getInstance(phone.app).isConnected(); i++) phone.waitFor(100);
        phone.waitFor(500);
        return phone;
    }

    /** A chat message as another client sends it. */
    public static String chat(String from, String to, String text) {
        return "{\"Message\":{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"text\":\"" + text + "\"}}";
    }
}
