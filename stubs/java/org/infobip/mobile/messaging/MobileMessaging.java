// Stand-in for the Infobip mobile messaging SDK (not served): the push service's entry point. Building it only
// remembers the application and whether the SDK should show notifications itself; pushes arrive as the broadcasts
// that Event's keys name, and so does the device's registration for a user's number.
package org.infobip.mobile.messaging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class MobileMessaging {
    private static MobileMessaging instance;
    private static String token;

    private final Application application;
    private final boolean displayNotification;

    private MobileMessaging(Application application, boolean displayNotification) {
        this.application = application;
        this.displayNotification = displayNotification;
    }

    public static MobileMessaging getInstance(Context context) {
        if (instance == null) {
            new Builder((Application) context.getApplicationContext()).build();
        }
        return instance;
    }

    /** Registers this device (one token per process) for the number; reported as REGISTRATION_CREATED. */
    public void setMsisdn(String msisdn) {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        report(new Intent(Event.REGISTRATION_CREATED.getKey())
                .putExtra("org.infobip.mobile.messaging.gcm.GCM_TOKEN", token)
                .putExtra("org.infobip.mobile.messaging.infobip.token", UUID.nameUUIDFromBytes(msisdn.getBytes()).toString()));
    }

    /** Drops the registration; reported as a REGISTRATION_CREATED with neither token nor id. */
    public void disablePushRegistration() {
        report(new Intent(Event.REGISTRATION_CREATED.getKey()));
    }

    private void report(Intent intent) {
        application.sendBroadcast(intent.setPackage(application.getPackageName()));
    }

    public static class Builder {
        private final Application application;
        private boolean displayNotification = true;

        public Builder(Application application) {
            this.application = application;
        }

        public Builder withoutDisplayNotification() {
            displayNotification = false;
            return this;
        }

        public MobileMessaging build() {
            instance = new MobileMessaging(application, displayNotification);
            return instance;
        }
    }
}
