package org.fenvarel.mqtt.android.lib;

import java.util.List;

/**
 * The MQTT work behind {@link MqttAndroidClient}: failures come as {@link MosquitoException},
 * an invalid topic as IllegalArgumentException. Events go to the {@link MosquitoCallbackListener}.
 */
interface MqttWorkable {

	void setMosquitoCallbackListener(MosquitoCallbackListener listener);

	void connect(String clientId, boolean cleanStart, short keepAlive);

	void disconnect();

	void subscribe(List<MqttTopic> topics);

	void unsubscribe(List<MqttTopic> topics);

	void ping();

	void publish(String topic, byte[] content, int qos, boolean retained);
}
