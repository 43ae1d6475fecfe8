package org.fenvarel.mqtt.android.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the ping alarm and pings the client off the main thread; the broadcast is held open
 * until the ping is done so the phone stays awake for it.
 */
class PingSender extends BroadcastReceiver {

	private final MqttAndroidClient mqttClient;

	public PingSender(MqttAndroidClient mqttClient) {
		this.mqttClient = mqttClient;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final PendingResult result = goAsync();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mqttClient.ping();
				} finally {
					result.finish();
				}
			}
		}).start();
	}
}
