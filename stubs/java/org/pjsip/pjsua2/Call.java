// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a call. The app's requests move
// it on at once; the remote party's answer, busy, hang-up and messages come from SipServer. Callbacks
// run on the thread whose request caused them.
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;
import static org.pjsip.pjsua2.pjsip_role_e.*;

public class Call {
    final Account account;
    private int id;
    private boolean invalid, deleted;
    pjsip_inv_state state;
    pjsip_role_e role = PJSIP_ROLE_UAC;
    String remoteUri = "", reason = "";
    AudioMedia audio;
    boolean video;

    /** call_id -1 makes a call for makeCall; an incoming call's id binds to that call. */
    public Call(Account acc, int call_id) {
        account = acc;
        id = call_id;
        if (call_id == pjsua2.INVALID_ID) return;
        String from = SipServer.bind(this, call_id);
        if (from == null) {
            invalid = true;
            return;
        }
        role = PJSIP_ROLE_UAS;
        remoteUri = from;
        state = PJSIP_INV_STATE_INCOMING;
    }

    public CallInfo getInfo() throws Exception {
        check();
        return new CallInfo(this);
    }

    public Media getMedia(int med_idx) {
        return med_idx == 0 ? audio : null;
    }

    /**
     * prm is ignored in this stub, so its call settings, such as a video count, have no effect;
     * pjsua2 applies them to the call it makes.
     */
    public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
        if (invalid || deleted || state != null) throw new Exception("the call is in use");
        if (!account.created) throw new Exception("the account is not created");
        remoteUri = "<" + dst_uri + ">";
        id = SipServer.dial(this, dst_uri);
        change(PJSIP_INV_STATE_CALLING, "");
        if (state == PJSIP_INV_STATE_CALLING) change(PJSIP_INV_STATE_EARLY, "Ringing");
    }

    public void answer(CallOpParam prm) throws Exception {
        check();
        pjsip_status_code code = prm.statusCode;
        if (role != PJSIP_ROLE_UAS || state.swigValue() >= PJSIP_INV_STATE_CONFIRMED.swigValue() || code == null)
            throw new Exception("the call cannot be answered");
        SipServer.record(id, code.swigValue() + " " + code.reason);
        if (code == pjsip_status_code.PJSIP_SC_OK) connect();
        else if (code.swigValue() >= 300) end(code.reason);
        else if (state != PJSIP_INV_STATE_EARLY) change(PJSIP_INV_STATE_EARLY, code.reason);
    }

    public void hangup(CallOpParam prm) throws Exception {
        check();
        if (state == PJSIP_INV_STATE_DISCONNECTED) throw new Exception("the call is disconnected");
        pjsip_status_code code = prm.statusCode == null ? pjsip_status_code.PJSIP_SC_DECLINE : prm.statusCode;
        boolean up = state == PJSIP_INV_STATE_CONFIRMED, uas = role == PJSIP_ROLE_UAS;
        SipServer.record(id, up ? "BYE" : uas ? code.swigValue() + " " + code.reason : "CANCEL");
        end(up ? "Normal call clearing" : uas ? code.reason : "Request Terminated");
    }

    public void reinvite(CallOpParam prm) throws Exception {
        check();
        if (state != PJSIP_INV_STATE_CONFIRMED) throw new Exception("the call is not confirmed");
        video = prm.getOpt().videoCount > 0;
        SipServer.record(id, "re-INVITE" + (video ? " with video" : ""));
        onCallMediaState(new OnCallMediaStateParam());
    }

    public void dialDtmf(String digits) throws Exception {
        check();
        if (audio == null) throw new Exception("the call has no audio");
        // Only writes the digits to the SipServer log in this stub; pjsua2 sends them to the
        // remote party as DTMF over the call's media.
        SipServer.record(id, "DTMF " + digits);
    }

    public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
        check();
        if (state == PJSIP_INV_STATE_DISCONNECTED) throw new Exception("the call is disconnected");
        SipServer.record(id, "MESSAGE " + prm.content);
    }

    /**
     * Only checks the call in this stub, ignoring op and param; pjsua2 starts or stops the video
     * stream's transmission as op asks.
     */
    public void vidSetStream(pjsua_call_vid_strm_op op, CallVidSetStreamParam param) throws Exception {
        check();
    }

    /** As in pjsua2, deleting a call that is still up ends it without callbacks. */
    public void delete() {
        if (deleted) return;
        deleted = true;
        if (state != null && state != PJSIP_INV_STATE_DISCONNECTED && SipServer.drop(this))
            SipServer.record(id, state == PJSIP_INV_STATE_CONFIRMED ? "BYE" : role == PJSIP_ROLE_UAS ? "603 Decline" : "CANCEL");
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    void connect() {
        audio = new AudioMedia();
        change(PJSIP_INV_STATE_CONFIRMED, "OK");
        if (state == PJSIP_INV_STATE_CONFIRMED && !deleted) onCallMediaState(new OnCallMediaStateParam());
    }

    void end(String why) {
        SipServer.drop(this);
        audio = null;
        video = false;
        change(PJSIP_INV_STATE_DISCONNECTED, why);
    }

    private void change(pjsip_inv_state s, String why) {
        state = s;
        reason = why;
        onCallState(new OnCallStateParam());
    }

    private void check() throws Exception {
        if (invalid) throw new Exception("the call id is invalid (code 500)");
        if (deleted || state == null) throw new Exception("no such call");
    }
}
