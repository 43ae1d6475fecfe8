// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): the module class.
package org.pjsip.pjsua2;

public class pjsua2 {
    public final static int INVALID_ID = -1;
}
