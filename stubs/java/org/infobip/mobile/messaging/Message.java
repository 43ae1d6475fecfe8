// Stand-in for the Infobip mobile messaging SDK (not served): a received push; its custom payload travels in the
// broadcast's extras as a JSON string under "customPayload".
package org.infobip.mobile.messaging;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private JSONObject customPayload;

    public static Message createFrom(Bundle bundle) {
        Message message = new Message();
        String payload = bundle == null ? null : bundle.getString("customPayload");
        if (payload != null) {
            try {
                message.customPayload = new JSONObject(payload);
            } catch (JSONException e) {
                message.customPayload = null;
            }
        }
        return message;
    }

    public JSONObject getCustomPayload() {
        return customPayload;
    }
}
