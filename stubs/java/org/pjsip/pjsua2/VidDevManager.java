// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): the device's cameras; setting
// the orientation is a no-op here.
package org.pjsip.pjsua2;

public class VidDevManager {
    VidDevManager() {
    }

    public void setCaptureOrient(int dev_id, pjmedia_orient orient) throws Exception {
    }
}
