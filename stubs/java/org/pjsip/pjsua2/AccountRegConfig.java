// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): an account's registration settings.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    String registrarUri = "";

    AccountRegConfig() {
    }

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }
}
