package org.fenvarel.mqtt.android.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Forwards {@link MosquitoCallbackListener} events to the
 * {@link MqttAndroidClient}.
 * 
 */
class MqttCallbackHandler implements MosquitoCallbackListener {

	private final MqttAndroidClient mqttClient;

	private final Set<MqttMessage> caches;

	private final Map<String, Long> idClientMaps = new HashMap<String, Long>();

	public MqttCallbackHandler(MqttAndroidClient mqttClient) {
		this.mqttClient = mqttClient;
		caches = new HashSet<MqttMessage>();
	}

	@Override
	public void connectionLost() throws Exception {
		this.mqttClient.connectionLost();
	}

	@Override
	public void pushArrived(String topic, byte[] content, int qos,
			boolean retained) throws Exception {

		MqttTopic currentTopic = new MqttTopic(topic, qos);

		// messages on the common topic carry client ids, others are pushed
		// to the client
		if (currentTopic.equals(Installation.getCommonTopic())) {
			buildAndUpdateClientIds(content);
		} else {
			buildAndSendMessage(content, qos, retained, currentTopic);
		}
	}

	/**
	 * The payload is read as a client id in the default charset. Its time is refreshed before
	 * pruning, so the sender is always in the reported list.
	 */
	private void buildAndUpdateClientIds(byte[] content) throws Exception {
		String idClient = new String(content);
		long now = System.currentTimeMillis();
		List<String> ids = new ArrayList<String>();
		idClientMaps.put(idClient, now);

		// keep clients seen during the last minute, drop the others
		Iterator<String> idClients = idClientMaps.keySet().iterator();
		while (idClients.hasNext()) {
			String id = idClients.next();
			long addTime = idClientMaps.get(id);
			boolean isUpdate = (now - addTime) < 60 * 1000;
			if (isUpdate) {
				ids.add(id);
			} else {
				idClients.remove();
			}
		}
		// Inform to client
		this.mqttClient.onClientConnected(ids);
	}

	private void buildAndSendMessage(byte[] content, int qos, boolean retained,
			MqttTopic currentTopic) throws Exception {
		MqttMessage mqttMessage = new MqttMessage();
		mqttMessage.setQos(qos);
		mqttMessage.setRetains(retained);
		mqttMessage.setContent(content);
		mqttMessage.setTopic(currentTopic);

		// build message and send it to Mqtt client
		boolean isNewMqttMessage = caches.add(mqttMessage);
		if (isNewMqttMessage) {
			this.mqttClient.publishArrived(mqttMessage);
			// Only a copy that arrives while this one is delivered is dropped; the same message
			// sent again later is delivered again.
			caches.remove(mqttMessage);
		}
	}

	@Override
	public void published(int messageId) {
		this.mqttClient.published(messageId);
	}

	@Override
	public void subscribed(int messageId, byte[] grantedQos) {
		this.mqttClient.subscribed(messageId, grantedQos);
	}

	@Override
	public void unsubscribed(int messageId) {
		this.mqttClient.unsubscribed(messageId);
	}

}
