// Stand-in for the Infobip mobile messaging SDK (not served): the push service's entry point. Building it only
// remembers the application and whether the SDK should show notifications itself; pushes arrive as the broadcasts
// that Event's keys name.
package org.infobip.mobile.messaging;

import android.app.Application;

public class MobileMessaging {
    private static MobileMessaging instance;

    private final Application application;
    private final boolean displayNotification;

    private MobileMessaging(Application application, boolean displayNotification) {
        this.application = application;
        this.displayNotification = displayNotification;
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
