// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): an account's NAT settings (no ICE
// here).
package org.pjsip.pjsua2;

public class AccountNatConfig {
    AccountNatConfig() {
    }

    public void setIceEnabled(boolean iceEnabled) {
    }
}
