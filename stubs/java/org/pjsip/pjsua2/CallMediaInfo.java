// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): one active media of a call: the
// audio stream, or the video stream (shown in window 0, captured from device 0).
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private final pjmedia_type type;

    CallMediaInfo(pjmedia_type type) {
        this.type = type;
    }

    public pjmedia_type getType() {
        return type;
    }

    public pjsua_call_media_status getStatus() {
        return pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
    }

    public int getVideoIncomingWindowId() {
        return type == pjmedia_type.PJMEDIA_TYPE_VIDEO ? 0 : pjsua2.INVALID_ID;
    }

    public int getVideoCapDev() {
        return type == pjmedia_type.PJMEDIA_TYPE_VIDEO ? 0 : pjsua2.INVALID_ID;
    }
}
