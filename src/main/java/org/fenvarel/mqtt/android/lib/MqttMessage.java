package org.fenvarel.mqtt.android.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Mqtt message
 * 
 */
public class MqttMessage implements Serializable, Parcelable {

	/**
	 * Changing this id makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -5060358858831664010L;

	public static final Parcelable.Creator<MqttMessage> CREATOR = new Parcelable.Creator<MqttMessage>() {
		public MqttMessage createFromParcel(Parcel source) {
			return new MqttMessage(source);
		}

		public MqttMessage[] newArray(int size) {
			return new MqttMessage[size];
		}
	};

	private byte[] content = null;

	private int qos;

	private boolean retains = false;

	private MqttTopic mqttTopic;

	public MqttMessage() {
	}

	/**
	 * Fields are read in the order writeToParcel writes them: content, qos, retain flag as 0/1,
	 * then topic.
	 */
	private MqttMessage(Parcel source) {
		// Content crosses the parcel as its bytes. Null content stays null.
		this.content = source.createByteArray();
		this.qos = source.readInt();

		this.retains = source.readInt() != 0;
		this.mqttTopic = source.readParcelable(MqttTopic.class.getClassLoader());
	}

	/**
	 * Constructs an instance of MqttMessage with the specified text payload.
	 * 
	 * <p>
	 * The default qos=0, retained=false Use the {@link #setQos(int)} and
	 * {@link #setRetains(boolean)} methods to change the delivery properties
	 * </p>
	 * 
	 * @param mqttTopic
	 *            with the current topic
	 * @param content
	 *            the text to use as the payload
	 */
	public MqttMessage(MqttTopic mqttTopic, String content) {
		this.mqttTopic = mqttTopic;
		// A null content throws NullPointerException here. Qos keeps its default of 0.
		this.content = content.getBytes();
		this.retains = false;
	}

	/**
	 * Constructs an instance of MqttMessage with the specified byte array
	 * payload.
	 * 
	 * <p>
	 * Use this method when sending binary data messages
	 * </p>
	 * 
	 * <p>
	 * The default qos=0, retained=false Use the {@link #setQos(int)} and
	 * {@link #setRetains(boolean)} methods to change the delivery properties
	 * </p>
	 * 
	 * @param mqttTopic
	 *            with the current topic
	 * @param content
	 *            the byte array to use as the payload
	 */
	public MqttMessage(MqttTopic mqttTopic, byte[] content) {
		this.mqttTopic = mqttTopic;
		this.content = content;
		this.retains = false;
	}

	/**
	 * Returns the topic of the message
	 * 
	 * @return the topic of the message
	 */
	public MqttTopic getTopic() {
		return this.mqttTopic;
	}

	/**
	 * Set topic
	 * 
	 * @param mqttTopic
	 * */
	public void setTopic(MqttTopic mqttTopic) {
		this.mqttTopic = mqttTopic;
	}

	/**
	 * Returns the payload
	 * 
	 * @return the payload
	 */
	public byte[] getContent() {
		// Returns the stored array itself, so changes made by the caller alter this message.
		return content;
	}

	/**
	 * Set content byte value
	 * 
	 * @param content
	 *            byte[]
	 * */
	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Get text version of content binarie data
	 * 
	 * @return content as text
	 * */
	public String getContentText() {
		return this.content == null ? null : new String(this.content);
	}

	/**
	 * Set content in text format
	 * 
	 * @param content
	 * */
	public void setContent(String content) {
		// Null leaves the current content in place instead of clearing it.
		if (content != null) {
			this.content = content.getBytes();
		}
	}

	/**
	 * Return data qos
	 * 
	 * @return qos
	 * */
	public int getQos() {
		return qos;
	}

	/**
	 * Set qos value
	 * 
	 * @param qos
	 * */
	public void setQos(int qos) {
		this.qos = qos;
	}

	/**
	 * Return last message retains
	 * 
	 * @return true is message are retains
	 * */
	public boolean isRetains() {
		return retains;
	}

	/**
	 * Set retains message
	 * 
	 * @param retains
	 * */
	public void setRetains(boolean retains) {
		this.retains = retains;
	}

	/**
	 * Qos is left out of the hash but checked by equals, so messages that differ only in qos share
	 * a hash without being equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(content);
		result = prime * result + (retains ? 1231 : 1237);
		result = prime * result
				+ ((mqttTopic == null) ? 0 : mqttTopic.hashCode());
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
		MqttMessage other = (MqttMessage) obj;
		if (!Arrays.equals(content, other.content))
			return false;
		if (qos != other.qos)
			return false;
		if (retains != other.retains)
			return false;
		// Topics compare by name only, so the topic's parent and qos are ignored.
		if (mqttTopic == null) {
			if (other.mqttTopic != null)
				return false;
		} else if (!mqttTopic.equals(other.mqttTopic))
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(this.content);
		dest.writeInt(this.qos);
		dest.writeInt(this.retains ? 1 : 0);
		dest.writeParcelable(this.mqttTopic, flags);
	}

	@Override
	public String toString() {
		String value = null;
		if (this.content != null) {
			value = new String(this.content);
		}
		String topicName = null;
		if (this.mqttTopic != null) {
			topicName = this.mqttTopic.getName();
		}

		// data= prints the array reference, not its bytes; value= holds the decoded text.
		return "MqttMessage [data=" + this.content + "value = " + value
				+ " , qos=" + qos + ", retains=" + retains + "topic="
				+ topicName + "]";
	}

}
