// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): the Android window of a handle
// (no-op here).
package org.pjsip.pjsua2;

import android.view.Surface;

public class WindowHandle {
    WindowHandle() {
    }

    public void setWindow(Surface surface) {
    }
}
