// Stand-in for the Infobip mobile messaging SDK (not served): the error sent with API_COMMUNICATION_ERROR.
package org.infobip.mobile.messaging.mobile;

import java.io.Serializable;

public class MobileMessagingError implements Serializable {
    private final String message;

    public MobileMessagingError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
