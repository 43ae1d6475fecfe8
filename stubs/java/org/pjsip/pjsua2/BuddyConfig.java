// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a buddy's settings.
package org.pjsip.pjsua2;

public class BuddyConfig {
    private boolean subscribe;

    public boolean getSubscribe() {
        return subscribe;
    }
}
