// Stand-in for the Infobip mobile messaging SDK (not served): the events it broadcasts; getKey() is the Intent action.
package org.infobip.mobile.messaging;

public enum Event {
    REGISTRATION_ACQUIRED("org.infobip.mobile.messaging.REGISTRATION_ACQUIRED"),
    REGISTRATION_CREATED("org.infobip.mobile.messaging.REGISTRATION_CREATED"),
    API_COMMUNICATION_ERROR("org.infobip.mobile.messaging.API_COMMUNICATION_ERROR"),
    MESSAGE_RECEIVED("org.infobip.mobile.messaging.MESSAGE_RECEIVED");

    private final String key;

    Event(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
