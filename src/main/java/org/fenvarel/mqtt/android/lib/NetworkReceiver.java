package org.fenvarel.mqtt.android.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Reconnects the client when the network returns. The sticky broadcast delivered on
 * registration only tells the current state, so it is skipped.
 */
class NetworkReceiver extends BroadcastReceiver {

	private final MqttAndroidClient mqttClient;

	public NetworkReceiver(MqttAndroidClient mqttClient) {
		this.mqttClient = mqttClient;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast()
				|| intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			return;
		}
		// Connecting uses the network, so it runs off the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				mqttClient.onNetworkAvailable();
			}
		}).start();
	}
}
