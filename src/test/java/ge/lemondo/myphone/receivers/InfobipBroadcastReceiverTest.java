/*
 * Checks what the Infobip receiver does with message, registration and error broadcasts. Each
 * broadcast is followed by idling the main looper, so the receiver has run before its effects on
 * notifications or default shared preferences are asserted. The registration test builds the
 * MobileMessaging client and sets the user first, then checks that a token and registration id are
 * stored. Disabling Infobip clears the registration id again.
 */
package ge.lemondo.myphone.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.receivers.InfobipBroadcastReceiver.ApplicationPreferences;
import ge.lemondo.myphone.utils.Utils;

import org.infobip.mobile.messaging.Event;
import org.infobip.mobile.messaging.MobileMessaging;
import org.infobip.mobile.messaging.mobile.MobileMessagingError;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfobipBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushShowsPayloadBodyAndNoneWithoutPayload() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A MESSAGE_RECEIVED broadcast without a customPayload extra posts nothing.
        send(new Intent(Event.MESSAGE_RECEIVED.getKey()));
        assertEquals(0, shadowOf(manager).size());

        // The notification text is the "body" field of the customPayload JSON, and its title is
        // the app name.
        send(new Intent(Event.MESSAGE_RECEIVED.getKey()).putExtra("customPayload", "{\"body\":\"Balance low\"}"));
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Balance low", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void registrationAndApiErrorAreKept() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        new MobileMessaging.Builder(app).withoutDisplayNotification().build(); // as each screen does on start
        Credentials.getInstance().setMobileNo("555123456");
        Utils.setInfobipUser(app);
        // Work queued by building the client and setting the user runs on the main looper, so it
        // is drained before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(prefs.getString(ApplicationPreferences.GCM_TOKEN, null));
        assertNotNull(prefs.getString(ApplicationPreferences.INFOBIP_REGISTRATION_ID, null));

        // A later REGISTRATION_ACQUIRED broadcast overwrites the stored token with its
        // EXTRA_GCM_TOKEN value.
        send(new Intent(Event.REGISTRATION_ACQUIRED.getKey()).putExtra(InfobipBroadcastReceiver.EXTRA_GCM_TOKEN, "t2"));
        assertEquals("t2", prefs.getString(ApplicationPreferences.GCM_TOKEN, null));
        // The MobileMessagingError passed under the exception extra is kept by its message, here
        // "Timeout".
        send(new Intent(Event.API_COMMUNICATION_ERROR.getKey())
                .putExtra("org.infobip.mobile.messaging.exception", new MobileMessagingError("Timeout")));
        assertEquals("Timeout", prefs.getString(ApplicationPreferences.LAST_API_COMMUNICATION_ERROR, null));

        Utils.disableInfobip(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getString(ApplicationPreferences.INFOBIP_REGISTRATION_ID, null));
    }
}
