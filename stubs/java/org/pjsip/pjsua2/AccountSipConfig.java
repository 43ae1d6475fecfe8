// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): an account's SIP settings.
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

    AccountSipConfig() {
    }

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }
}
