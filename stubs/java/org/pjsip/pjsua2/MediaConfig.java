// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): media settings (no device or
// codec here, so they have no effect).
package org.pjsip.pjsua2;

public class MediaConfig {
    MediaConfig() {
    }

    public void setNoVad(boolean noVad) {
    }

    public void setEcTailLen(int ecTailLen) {
    }

    public void setSndClockRate(int sndClockRate) {
    }

    public void setClockRate(int clockRate) {
    }

    public void setSndPlayLatency(int sndPlayLatency) {
    }

    public void setSndRecLatency(int sndRecLatency) {
    }

    public void setVidPreviewEnableNative(boolean vidPreviewEnableNative) {
    }
}
