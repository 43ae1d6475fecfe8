package org.fenvarel.mqtt.android.lib;

/**
 * Broker events are delivered here; connectionLost and pushArrived may pass any exception back to
 * their caller.
 */
abstract interface MosquitoCallbackListener {

	public abstract void connectionLost() throws Exception;

	public abstract void subscribed(int messageId, byte[] grantedQos);
	public abstract void unsubscribed(int messageId);
	public abstract void published(int messageId);

	public abstract void pushArrived( String topicName, byte[] content, int qos, boolean retains) throws Exception;

}
