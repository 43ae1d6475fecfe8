/*
 * Drives a signed-in app through calls against the SIP server stub and checks screens, in-call
 * controls, saved recent calls and the SIP traffic. Each test starts with a reset server log.
 * log() drops call ids so the expected sequences compare as plain strings. connectOutgoingCall()
 * dials, waits and answers, leaving a connected call for the button, video and GSM tests, and the
 * timer check ties the shown seconds to real elapsed time.
 */
package ge.lemondo.myphone.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.RecentCall;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServer;
import org.robolectric.RobolectricTestRunner;

import phonehost.Phone;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class ActiveCallActivityTest {

    private Phone phone;

    @Before
    public void setUp() {
        phone = Users.signedInPhone();
        SipServer.reset();
    }

    @After
    public void defaultZone() {
        // Passing null makes the next default-zone lookup use the system zone again, undoing the
        // zone one test sets.
        TimeZone.setDefault(null);
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** What reached the server and the remote party, without the call ids. */
    private static String log() {
        // For example "call 3: BYE" becomes "BYE".
        return SipServer.log().toString().replaceAll("call \\d+: ", "");
    }

    /**
     * The timer's seconds. The app measures the call on the real clock, which passes at least as
     * fast as the looper's here, so the timer shows no more than has really passed since the call
     * started, and no hours or zone offset as minutes.
     */
    private int timerSeconds() {
        String shown = text("active_call_single_timer");
        long passed = (System.nanoTime() - CallManager.getInstance().getActiveCall().getStartCallingTimestamp()) / 1000000000L;
        assertTrue(shown, shown.matches("00:\\d\\d"));
        int seconds = Integer.parseInt(shown.substring(3));
        assertTrue(shown, seconds <= passed);
        return seconds;
    }

    /**
     * Leaves a connected outgoing call to 2000002, settled so the call screen shows it.
     */
    private void connectOutgoingCall() {
        CallManager.getInstance().makeCall("2000002");
        phone.waitFor(2000);
        SipServer.answer();
        phone.settle();
    }

    @Test
    public void outgoingCallFromDialpadIsConnectedEndedAndSaved() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off UTC, not in the timer
        phone.tap("main_tab_keypad");
        // The dialpad's zero key carries the label "0 +", so a zero is tapped by that text.
        for (char c : "2000002".toCharArray()) phone.tap(c == '0' ? "0 +" : String.valueOf(c));
        phone.tap("dialpad_tab_call_layout");
        phone.waitFor(2000);
        assertTrue(phone.top() instanceof ActiveCallActivity);
        // Until the remote side answers, the timer view shows "Connecting..." instead of a time.
        assertEquals("Connecting...", text("active_call_single_timer"));
        SipServer.answer();
        // After 1.6 s connected, the timer must show at least one second.
        phone.waitFor(1600);
        long start = CallManager.getInstance().getActiveCall().getStartCallingTimestamp();
        int shown = timerSeconds();
        assertTrue(shown >= 1);
        phone.tap("active_call_end_call");
        assertEquals(phone.app.getString(R.string.call_ended_text), text("active_call_call_status"));
        phone.waitFor(2000);
        assertFalse(phone.top() instanceof ActiveCallActivity);
        assertEquals("[INVITE sip:2000002@127.0.0.1:5060, BYE]", log());
        try (Cursor c = phone.app.getContentResolver().query(RecentCall.CONTENT_URI, null, null, null, null)) {
            // The last row is read as the call just made.
            assertTrue(c.moveToLast());
            RecentCall saved = RecentCall.getRecentCallFromCursor(c);
            assertEquals("2000002", saved.getNumber());
            assertEquals(1, saved.getCallType());
            long passed = (System.nanoTime() - start) / 1000000000L;
            // The saved duration must lie between what the timer showed and the real time since
            // the call started; for example, with 1 shown and 2 s passed, 1 or 2 is accepted.
            assertTrue(saved.getDuration() + " s", saved.getDuration() >= shown && saved.getDuration() <= passed);
        }
    }

    @Test
    public void busyRemoteShowsBusyText() {
        CallManager.getInstance().makeCall("2000002");
        phone.waitFor(2000);
        SipServer.busy();
        phone.settle();
        assertEquals(phone.app.getString(R.string.line_busy_text), text("active_call_single_timer"));
    }

    @Test
    public void incomingCallRingsAndIsAccepted() {
        SipServer.incomingCall("2000003");
        phone.settle();
        assertTrue(phone.top() instanceof ActiveCallActivity);
        // While ringing, the ringtone plays and the timer view reads "Incoming Call"; accepting
        // stops the ringtone.
        assertTrue(CallManager.getInstance().isRingtonePlaying());
        assertEquals("Incoming Call", text("active_call_single_timer"));
        phone.tap(phone.app.getString(R.string.calls_accept));
        assertFalse(CallManager.getInstance().isRingtonePlaying());
        timerSeconds();
        SipServer.hangUp();
        phone.waitFor(2000);
        assertFalse(phone.top() instanceof ActiveCallActivity);
        // Accepting an incoming call answers 180 Ringing then 200 OK, while declining answers 603
        // Decline.
        assertEquals("[180 Ringing, 200 OK]", log());
    }

    @Test
    public void incomingCallIsDeclined() {
        SipServer.incomingCall("2000003");
        phone.settle();
        phone.tap(phone.app.getString(R.string.calls_decline));
        assertFalse(phone.top() instanceof ActiveCallActivity);
        assertEquals("[180 Ringing, 603 Decline]", log());
    }

    @Test
    public void inCallButtons() {
        connectOutgoingCall();
        phone.tap("active_call_mute_text");
        assertTrue(MyApplication.getInstance().getAudiomanager().isMicrophoneMute());
        phone.tap("active_call_speaker_text");
        assertTrue(MyApplication.getInstance().getAudiomanager().isSpeakerphoneOn());
        // Opening the keypad and tapping 5 sends DTMF 5; tapping video twice sends a re-INVITE
        // with video, then MESSAGE 1 and MESSAGE 0, as the log at the end expects.
        phone.tap(phone.app.getString(R.string.keypad));
        phone.tap("5");
        phone.back();
        phone.tap("active_call_video_text");
        phone.tap("active_call_video_text");
        phone.tap(phone.app.getString(R.string.contacts));
        assertTrue(phone.top() instanceof ContactsListActivity);
        phone.back();
        phone.tap("active_call_end_call");
        phone.waitFor(2000);
        assertEquals("[INVITE sip:2000002@127.0.0.1:5060, DTMF 5, re-INVITE with video, MESSAGE 1, MESSAGE 0, BYE]", log());
    }

    @Test
    public void remoteVideoIsShown() {
        connectOutgoingCall();
        // A "1" message from the remote side makes the incoming video surface visible.
        SipServer.sendMessage("1");
        phone.settle();
        assertEquals(View.VISIBLE, phone.find("surfaceIncoming").getVisibility());
        phone.tap("active_call_end_call");
        phone.waitFor(2000);
    }

    @Test
    public void gsmCallEndsVoipCall() {
        connectOutgoingCall();
        // A GSM ringing state broadcast ends the VoIP call with BYE and closes the call screen.
        phone.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        phone.settle();
        assertFalse(phone.top() instanceof ActiveCallActivity);
        assertTrue(log().endsWith("BYE]"));
    }
}
