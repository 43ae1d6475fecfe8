/*
 * Runs MQTT over Paho's MqttAsyncClient. Each operation blocks on its token for up to TIMEOUT and
 * rethrows MqttException as MosquitoException. Paho's message, delivery and lost-connection
 * callbacks are passed on to the listener. The listener should be set before connect, because
 * subscribe, unsubscribe and deliveryComplete call it without a null check. Paho hands its
 * ClientComms to init when connect builds a client, and ping sends on that.
 */
package org.fenvarel.mqtt.android.lib;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * {@link MqttWorkable} on the Paho client. It is also Paho's ping sender and schedules nothing:
 * pings go out only when the ping alarm calls {@link #ping()}.
 */
class BaseAndroidClient implements MqttWorkable, MqttCallback, MqttPingSender {

	/**
	 * Milliseconds each blocking call waits on its token; when it runs out, Paho throws, and the
	 * error is wrapped as MosquitoException.
	 */
	private static final long TIMEOUT = 30000;

	private final String serverUri;
	/**
	 * Null until the first connect; it is replaced only when a different client id connects.
	 */
	private MqttAsyncClient client;
	/**
	 * Given by Paho through init while a client is being built; ping sends on it directly.
	 */
	private ClientComms comms;
	private MosquitoCallbackListener listener;

	private BaseAndroidClient(String serverUri) {
		this.serverUri = serverUri;
	}

	/**
	 * Takes the broker address as tcp://host@port.
	 */
	static MqttWorkable createMqttClient(String uri) {
		try {
			URI address = new URI(uri.replaceFirst("@([0-9]+)$", ":$1"));
			// Refuses any scheme but tcp, and a missing host or port (getPort gives -1).
			if (!"tcp".equals(address.getScheme()) || address.getHost() == null || address.getPort() < 0) {
				throw new MosquitoException("Not a tcp://host@port address: " + uri);
			}
			return new BaseAndroidClient(address.toString());
		} catch (URISyntaxException e) {
			throw new MosquitoException(e);
		}
	}

	@Override
	public void setMosquitoCallbackListener(MosquitoCallbackListener listener) {
		this.listener = listener;
	}

	/**
	 * A client still connected (a new network, a failed ping) drops that connection and makes a new one.
	 */
	@Override
	public void connect(String clientId, boolean cleanStart, short keepAlive) {
		try {
			// The same id reuses the existing client and its in-memory persistence; a new id
			// builds a fresh client.
			if (client == null || !client.getClientId().equals(clientId)) {
				client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence(), this);
				client.setCallback(this);
			} else if (client.isConnected()) {
				// Zero quiesce and disconnect timeouts, and no DISCONNECT packet is sent.
				client.disconnectForcibly(0, 0, false);
			}
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(cleanStart);
			// The keep-alive is in seconds; under the MQTT rules the broker drops a client that
			// sends nothing for about one and a half times this.
			options.setKeepAliveInterval(keepAlive);
			// Blocks until CONNACK or TIMEOUT; a refusal or a timeout surfaces as
			// MosquitoException.
			client.connect(options).waitForCompletion(TIMEOUT);
		} catch (MqttException e) {
			throw new MosquitoException(e);
		}
	}

	@Override
	public void disconnect() {
		try {
			connected().disconnect().waitForCompletion(TIMEOUT);
		} catch (MqttException e) {
			throw new MosquitoException(e);
		}
	}

	@Override
	public void subscribe(List<MqttTopic> topics) {
		// Every topic is checked before anything is sent, so one invalid topic rejects the whole
		// list.
		for (MqttTopic topic : topics) {
			if (!MqttTopic.isValidTopic(topic)) {
				throw new IllegalArgumentException("Invalid topic: " + topic);
			}
		}
		// An empty list sends nothing, and the listener gets no subscribed event.
		if (topics.isEmpty()) {
			return;
		}
		try {
			IMqttToken token = connected().subscribe(MqttTopic.getTopics(topics), MqttTopic.getQos(topics));
			token.waitForCompletion(TIMEOUT);
			// Paho gives one granted QoS int per topic, in request order, and the listener takes
			// bytes, so {0, 1} becomes {0, 1} and values above 127 turn negative.
			int[] granted = token.getGrantedQos();
			byte[] grantedQos = new byte[granted.length];
			for (int i = 0; i < granted.length; i++) {
				grantedQos[i] = (byte) granted[i];
			}
			// Reported only after the SUBACK arrives, with that SUBSCRIBE's message id.
			listener.subscribed(token.getMessageId(), grantedQos);
		} catch (MqttException e) {
			throw new MosquitoException(e);
		}
	}

	@Override
	public void unsubscribe(List<MqttTopic> topics) {
		if (topics.isEmpty()) {
			return;
		}
		try {
			IMqttToken token = connected().unsubscribe(MqttTopic.getTopics(topics));
			token.waitForCompletion(TIMEOUT);
			// Reported only after the UNSUBACK arrives.
			listener.unsubscribed(token.getMessageId());
		} catch (MqttException e) {
			throw new MosquitoException(e);
		}
	}

	/**
	 * Sends a PINGREQ now and waits for the broker's PINGRESP.
	 */
	@Override
	public void ping() {
		try {
			// A token of its own, so the wait covers this ping alone.
			MqttToken token = new MqttToken(connected().getClientId());
			// Goes straight through the ClientComms, outside Paho's own keep-alive timing.
			comms.sendNoWait(new MqttPingReq(), token);
			// Returns once the PINGRESP completes the token; a broker that stays silent ends in a
			// timeout MosquitoException.
			token.waitForCompletion(TIMEOUT);
		} catch (MqttException e) {
			throw new MosquitoException(e);
		}
	}

	@Override
	public void publish(String topic, byte[] content, int qos, boolean retained) {
		try {
			// Does not wait; delivery is reported later through deliveryComplete to
			// listener.published.
			connected().publish(topic, content, qos, retained);
		} catch (MqttException e) {
			throw new MosquitoException(e);
		}
	}

	/**
	 * Checks only that a client exists, not that it is connected; Paho reports the rest.
	 */
	private MqttAsyncClient connected() {
		if (client == null) {
			throw new MosquitoException("Not connected");
		}
		return client;
	}

	/////////////////////////////// Paho callback ////////////////////////////////////

	@Override
	public void connectionLost(Throwable cause) {
		try {
			// Exceptions from the listener are logged here rather than thrown back onto Paho's
			// callback thread.
			listener.connectionLost();
		} catch (Exception e) {
			Log.e("MOSQUITO", "Fail to handle lost connection " + e);
		}
	}

	@Override
	public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
		try {
			listener.pushArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
		} catch (Exception e) {
			Log.e("MOSQUITO", "Fail to handle message " + e);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// Passes on the message id of the acknowledged publish.
		listener.published(token.getMessageId());
	}

	/////////////////////////////// Paho ping sender ////////////////////////////////////

	@Override
	public void init(ClientComms comms) {
		this.comms = comms;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void schedule(long delayInMilliseconds) {
	}
}
