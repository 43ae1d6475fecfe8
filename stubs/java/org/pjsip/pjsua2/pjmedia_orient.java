// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): SWIG enum of a video orientation.
package org.pjsip.pjsua2;

public final class pjmedia_orient {
    public final static pjmedia_orient PJMEDIA_ORIENT_ROTATE_270DEG = new pjmedia_orient(4);

    private final int swigValue;

    private pjmedia_orient(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
