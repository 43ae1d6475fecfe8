// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a received SIP message.
package org.pjsip.pjsua2;

public class SipRxData {
    private final String wholeMsg;

    SipRxData(String wholeMsg) {
        this.wholeMsg = wholeMsg;
    }

    public String getWholeMsg() {
        return wholeMsg;
    }
}
