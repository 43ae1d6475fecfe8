/*
 * Records the call type an active call reports at each step and the type stored in recent calls
 * once it ends, for outgoing and incoming calls driven by the SIP server stub.
 */
package ge.lemondo.myphone.sip;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import ge.lemondo.myphone.models.RecentCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServer;
import org.robolectric.RobolectricTestRunner;

import phonehost.Phone;
import phonehost.Users;

/** The call type each state gives a call (in the call and once saved). */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {

    private Phone phone;

    @Before
    public void setUp() {
        phone = Users.signedInPhone();
    }

    /**
     * Settles the phone so queued call events are handled, then reads the active call's type.
     */
    private int typeNow() {
        phone.settle();
        return CallManager.getInstance().getActiveCall().getCallType();
    }

    private int typeSaved() {
        phone.settle();
        // Sorting by _id descending makes the first row the newest recent call.
        try (Cursor c = phone.app.getContentResolver().query(RecentCall.CONTENT_URI, null, null, null, "_id DESC")) {
            c.moveToFirst();
            return RecentCall.getRecentCallFromCursor(c).getCallType();
        }
    }

    @Test
    public void outgoingCallTypes() {
        CallManager.getInstance().makeCall("2000002");
        phone.waitFor(2000);
        // An unanswered outgoing call reads 2 and an answered one 1, saved as 1; a busy outgoing
        // call is saved as 2.
        assertEquals(2, typeNow());
        SipServer.answer();
        assertEquals(1, typeNow());
        SipServer.hangUp();
        assertEquals(1, typeSaved());

        CallManager.getInstance().makeCall("2000002");
        phone.waitFor(2000);
        SipServer.busy();
        assertEquals(2, typeSaved());
    }

    @Test
    public void incomingCallTypes() {
        SipServer.incomingCall("2000003");
        assertEquals(3, typeNow());
        CallManager.getInstance().acceptCall();
        assertEquals(0, typeNow());
        SipServer.hangUp();
        assertEquals(0, typeSaved());

        SipServer.incomingCall("2000003");
        phone.settle();
        SipServer.hangUp();
        // An incoming call reads 3 while ringing and 0 once accepted; one hung up without being
        // accepted is saved as 3.
        assertEquals(3, typeSaved());
    }
}
