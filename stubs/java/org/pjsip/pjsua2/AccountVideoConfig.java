// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): an account's video settings.
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    AccountVideoConfig() {
    }

    public void setAutoTransmitOutgoing(boolean autoTransmitOutgoing) {
    }

    public void setAutoShowIncoming(boolean autoShowIncoming) {
    }

    /** The default camera, -1 as in pjmedia. */
    public int getDefaultCaptureDevice() {
        return -1;
    }
}
