// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a call's media port.
package org.pjsip.pjsua2;

public class Media {
    Media() {
    }
}
