/*
 * Checks where tapping an opened Appboy push leads: a broadcast carrying "data" is sent, the main
 * looper is drained so the receiver runs, and the next started activity is read. Data "Call" opens
 * the call screen with the data passed along, and "Offer" opens the main screen.
 */
package ge.lemondo.myphone.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import ge.lemondo.myphone.ui.call.ActiveCallActivity;
import ge.lemondo.myphone.ui.navigation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppboyBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent open(String data) {
        app.sendBroadcast(new Intent("ge.lemondo.myphone.intent.APPBOY_NOTIFICATION_OPENED").putExtra("data", data));
        // Broadcasts are delivered on the main looper, so it is idled before asking which activity
        // was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openedPushOpensCallScreenForCallElseMainScreen() {
        Intent call = open("Call");
        assertEquals(ActiveCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Call", call.getStringExtra("data"));
        assertEquals(MainActivity.class.getName(), open("Offer").getComponent().getClassName());
    }
}
