// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): parameter of a call state change.
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
