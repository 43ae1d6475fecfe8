// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): one credential (the stand-in's
// SIP server accepts any).
package org.pjsip.pjsua2;

public class AuthCredInfo {
    public AuthCredInfo(String scheme, String realm, String user_name, int data_type, String data) {
    }
}
