/*
 * Checks that launching a signed-in app brings SIP up. The SIP user name must equal the SIP
 * number, exactly one REGISTER must reach the SIP server, and one registration broadcast with true
 * must be sent. MQTT must also be connecting and a running notification posted. The receiver is
 * registered before launch so no broadcast is missed.
 */
package ge.lemondo.myphone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.paho.Connection;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phonehost.Accounts;
import phonehost.Api;
import phonehost.ContactsProvider;
import phonehost.Phone;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    @Test
    public void signedInAppFetchesSipParamsAndRegisters() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Api.start();
        Phone phone = new Phone();
        Credentials user = Accounts.signIn();
        final List<Boolean> results = new ArrayList<>();
        // Each local broadcast on the registration action appends its boolean extra, read under
        // the same key as the action and defaulting to false.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("ge.lemondo.myphone.sip_registration", false));
            }
        }, new IntentFilter("ge.lemondo.myphone.sip_registration"));

        phone.launch();
        // Two seconds give the app time to fetch SIP parameters from the API and register.
        phone.waitFor(2000);
        String number = user.getSipPhoneNumber();
        assertEquals(number, user.getSipUserName());
        assertEquals("[REGISTER sip:" + number + "@127.0.0.1:5060;transport=udp expires=300]", SipServer.log().toString());
        assertEquals("[true]", results.toString());
        assertTrue(Connection.getInstance(phone.app).isConnectedOrConnecting());
        Notification shown = phone.notifications().get(0);
        assertEquals("MyPhone is running", shown.extras.getString(Notification.EXTRA_TITLE));
    }
}
