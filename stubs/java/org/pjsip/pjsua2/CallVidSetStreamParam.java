// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): parameters of a video stream
// operation.
package org.pjsip.pjsua2;

public class CallVidSetStreamParam {
    public void setCapDev(int capDev) {
    }

    public void delete() {
    }
}
