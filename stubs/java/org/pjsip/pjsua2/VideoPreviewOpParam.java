// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): parameters of starting a preview.
package org.pjsip.pjsua2;

public class VideoPreviewOpParam {
    public void setWindow(VideoWindowHandle window) {
    }

    public void delete() {
    }
}
