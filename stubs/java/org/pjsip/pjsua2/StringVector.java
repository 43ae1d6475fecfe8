// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a list of strings (nothing adds to
// it here).
package org.pjsip.pjsua2;

public class StringVector {
    StringVector() {
    }

    public void clear() {
    }

    public void delete() {
    }
}
