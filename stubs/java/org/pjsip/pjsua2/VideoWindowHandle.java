// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a native window handle.
package org.pjsip.pjsua2;

public class VideoWindowHandle {
    private final WindowHandle handle = new WindowHandle();

    public WindowHandle getHandle() {
        return handle;
    }

    public void delete() {
    }
}
