// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): one media of a call: the active
// audio stream (the stand-in's calls carry no video).
package org.pjsip.pjsua2;

public class CallMediaInfo {
    CallMediaInfo() {
    }

    public pjmedia_type getType() {
        return pjmedia_type.PJMEDIA_TYPE_AUDIO;
    }

    public pjsua_call_media_status getStatus() {
        return pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
    }

    public int getVideoIncomingWindowId() {
        return pjsua2.INVALID_ID;
    }

    public int getVideoCapDev() {
        return pjsua2.INVALID_ID;
    }
}
