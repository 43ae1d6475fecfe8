// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a call's media counts (the
// stand-in's calls carry one audio stream; a re-INVITE with a video count adds a video stream).
package org.pjsip.pjsua2;

public class CallSetting {
    int videoCount;

    CallSetting() {
    }

    public void setAudioCount(int audioCount) {
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }
}
