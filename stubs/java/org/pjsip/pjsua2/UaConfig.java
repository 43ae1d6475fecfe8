// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): user agent settings.
package org.pjsip.pjsua2;

public class UaConfig {
    UaConfig() {
    }

    public void setUserAgent(String userAgent) {
    }
}
