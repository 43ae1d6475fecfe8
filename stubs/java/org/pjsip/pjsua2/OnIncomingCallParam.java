// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): an incoming call's id and INVITE.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;
    private final SipRxData rdata;

    OnIncomingCallParam(int callId, SipRxData rdata) {
        this.callId = callId;
        this.rdata = rdata;
    }

    public int getCallId() {
        return callId;
    }

    public SipRxData getRdata() {
        return rdata;
    }
}
