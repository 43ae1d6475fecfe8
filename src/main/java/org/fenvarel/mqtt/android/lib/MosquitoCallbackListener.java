/*
 * Callbacks for connection loss, for subscribe, unsubscribe and publish acknowledgements by
 * message id, and for arriving messages with topic, payload, QoS and retain flag.
 */
package org.fenvarel.mqtt.android.lib;

interface MosquitoCallbackListener {

	void connectionLost() throws Exception;

	void subscribed(int messageId, byte[] grantedQos);
	void unsubscribed(int messageId);
	void published(int messageId);

	void pushArrived( String topicName, byte[] content, int qos, boolean retains) throws Exception;

}
