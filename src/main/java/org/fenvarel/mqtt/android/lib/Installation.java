package org.fenvarel.mqtt.android.lib;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * The id of this installation, made once and kept in a file: it is the client id and the name of
 * the private topic, and clients announce it on the common topic.
 */
class Installation {

	private static final String INSTALLATION = "INSTALLATION";
	private static final String COMMON_TOPIC = "common";

	static synchronized String getInstallationId(Context context) {
		File file = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!file.exists()) {
				// 23 characters at most, as MQTT 3.1 allows for a client id
				String id = UUID.randomUUID().toString().replace("-", "").substring(0, 23);
				FileOutputStream out = new FileOutputStream(file);
				out.write(id.getBytes());
				out.close();
			}
			RandomAccessFile in = new RandomAccessFile(file, "r");
			byte[] bytes = new byte[(int) in.length()];
			in.readFully(bytes);
			in.close();
			return new String(bytes);
		} catch (IOException e) {
			throw new IllegalStateException("Installation id unreadable", e);
		}
	}

	static MqttTopic getCommonTopic() {
		return new MqttTopic(COMMON_TOPIC, MqttQoS.DELIVERY_ONCE_NO_CONFIRMATION);
	}

	static MqttMessage buildUserIdMessage(Context context) {
		return new MqttMessage(getCommonTopic(), getInstallationId(context));
	}
}
