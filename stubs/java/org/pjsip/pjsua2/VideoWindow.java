// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a window showing incoming video
// (no-op here).
package org.pjsip.pjsua2;

public class VideoWindow {
    public VideoWindow(int win_id) {
    }

    public void setWindow(VideoWindowHandle win) throws Exception {
    }

    public void delete() {
    }
}
