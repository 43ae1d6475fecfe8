/*
 * Enumerates the connection states of an MQTT client. Each state carries a readable description,
 * fixed at construction, that getMessage returns unchanged.
 */
package org.fenvarel.mqtt.android.lib;

public enum MqttClientState {

	SUBSCRIBE_ERROR("unable to bind"), 
	INITIAL("initial status"), 
	CONNECTING(
	"attempting to connect"), CONNECTED("connected"), 
	NOTCONNECTED_WAITINGFORINTERNET("phone does not have Internet access"), 
	NOTCONNECTED_USERDISCONNECT(
	"user has explicitly requested disconnection"), 
	NOTCONNECTED_UNKNOWNREASON("failed to connect for some reason"); 
	private String message;

	MqttClientState(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
