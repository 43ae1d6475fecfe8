// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a buddy; presence is not modelled.
package org.pjsip.pjsua2;

public class Buddy {
    public void create(Account acc, BuddyConfig cfg) throws Exception {
    }

    public void subscribePresence(boolean subscribe) throws Exception {
    }

    public void delete() {
    }
}
