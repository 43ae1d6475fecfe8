// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a call's media counts (the
// stand-in's calls carry one audio stream).
package org.pjsip.pjsua2;

public class CallSetting {
    CallSetting() {
    }

    public void setAudioCount(int audioCount) {
    }

    public void setVideoCount(int videoCount) {
    }
}
