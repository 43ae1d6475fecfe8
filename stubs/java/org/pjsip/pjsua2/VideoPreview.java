// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): the camera preview (no-op here).
package org.pjsip.pjsua2;

public class VideoPreview {
    public VideoPreview(int dev_id) {
    }

    public void start(VideoPreviewOpParam param) throws Exception {
    }

    public void stop() throws Exception {
    }

    public void delete() {
    }
}
