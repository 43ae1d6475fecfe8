package org.fenvarel.mqtt.android.lib;

/**
 * Qos control
 * 
 * 
 */
public final class MqttQoS {

	/**
	 * Data sent at most 1 time
	 * */
	public static final int DELIVERY_ONCE_NO_CONFIRMATION = 0;

	/**
	 * data sended at least one time
	 * */
	public static final int DELIVERY_LEAST_WITH_CONFIRMATION = 1;

	/**
	 * data sended and received by broker once
	 * */
	public static final int DELIVERY_ONCE_WITH_CONFIRMATION = 2;

	/**
	 * Holds constants only and cannot be instantiated. The values span the 0..2 range that
	 * MqttTopic.setQos keeps.
	 */
	private MqttQoS() {
	}

}
