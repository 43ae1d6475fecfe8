package org.fenvarel.mqtt.android.lib;

import java.util.List;

/**
 * Client listener to mqtt events
 * 
 * 
 */
public interface MqttPushEventListener {

	/**
	 * Connection state to mqtt broker changed
	 * */
	void onConnectionStateChanged(MqttClientState newState);

	/**
	 * Broadcast all connected client id to other
	 * */
	void onClientConnectedOnBroker(List<String> connectedClientId);

	/**
	 * Notify client one push data arrived
	 * */
	void onPushMessageReceived(MqttMessage mqttMessage);
}
