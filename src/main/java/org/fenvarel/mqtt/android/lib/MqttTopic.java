/*
 * Models a named MQTT topic with a qos kept in 0..2 and an optional parent, so full paths are
 * built by joining ancestor names with "/". Equality and hashing use the name alone, so topics
 * that differ only in qos or parent compare equal. Instances cross process boundaries as parcels
 * holding the name, the qos and then the parent, written recursively. The static helpers turn a
 * topic list into parallel arrays of names and qos levels.
 */
package org.fenvarel.mqtt.android.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class MqttTopic implements Serializable, Parcelable {

	private static final String UNDER = "#";
	private static final long serialVersionUID = 1320741813075429684L;
	private static final String TOPIC_SEPARATOR = "/";
	public static final Parcelable.Creator<MqttTopic> CREATOR = new Parcelable.Creator<MqttTopic>() {
		public MqttTopic createFromParcel(final Parcel source) {
			return new MqttTopic(source);
		}

		public MqttTopic[] newArray(final int size) {
			return new MqttTopic[size];
		}
	};

	private String name;
	private MqttTopic parent;
	private int qos = 0;

	/**
	 * Reads fields in the same order writeToParcel writes them; changing one order without the
	 * other corrupts the parcel.
	 */
	private MqttTopic(final Parcel source) {
		this.name = source.readString();
		this.qos = source.readInt();
		this.parent = source.readParcelable(MqttTopic.class.getClassLoader());
	}

	public MqttTopic(String name) {
		this.name = name;
	}

	public MqttTopic(String name, int qos) {
		this.name = name;
		setQos(qos);
	}

	public MqttTopic getParent() {
		return this.parent;
	}

	public void setParent(MqttTopic parent) {
		this.parent = parent;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Recurses up the parent chain, and a parent with a null name ends it: parent "a" with child
	 * "b" gives "a/b", while a nameless parent gives just "b".
	 */
	public String getHiearchyName() {
		return this.parent != null && this.parent.name != null ? this.parent
				.getHiearchyName() + TOPIC_SEPARATOR + this.name : this.name;
	}

	/**
	 * Appends the multi-level wildcard, so "a/b" becomes "a/b/#".
	 */
	public String getUnderName() {
		return this.getHiearchyName() + TOPIC_SEPARATOR + UNDER;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQos() {
		return this.qos;
	}

	/**
	 * Out-of-range values such as 3 or -1 become 0 instead of raising an error.
	 */
	public void setQos(int qos) {
		this.qos = qos;
		if (qos < 0 || qos > 2) {
			this.qos = 0;
		}
	}

	static boolean isValidTopic(MqttTopic topic) {
		return topic != null && topic.name != null
				&& topic.name.trim().length() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(this.name);
		dest.writeInt(this.qos);
		dest.writeParcelable(this.parent, flags);

	}

	@Override
	public String toString() {
		return "MqttTopic : name=" + this.name + ", qos=" + this.qos
				+ ", getParent()=" + getParent() + ", hiearchyName="
				+ this.getHiearchyName();
	}

	/**
	 * Hashes the name only, matching equals, so qos and parent play no part when topics are set
	 * members or map keys.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Takes each topic's own name, not its hierarchy name; index i here lines up with index i of
	 * getQos.
	 */
	static String[] getTopics(List<MqttTopic> mqttTopics) {
		int tSize = mqttTopics.size();
		String[] result = new String[mqttTopics.size()];
		for (int i = 0; i < tSize; i++) {
			result[i] = mqttTopics.get(i).getName();
		}
		return result;
	}

	static int[] getQos(List<MqttTopic> mqttTopics) {
		int tSize = mqttTopics.size();
		int[] result = new int[tSize];
		for (int i = 0; i < tSize; i++) {
			result[i] = mqttTopics.get(i).getQos();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MqttTopic other = (MqttTopic) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
