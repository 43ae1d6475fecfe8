// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a transport's settings.
package org.pjsip.pjsua2;

public class TransportConfig {
    public void setPort(int port) {
    }

    public void delete() {
    }
}
